/*
 * Bundles request and socket timeouts in milliseconds with a maximum retry count.
 */
package com.garsavan.internal.backend

data class RequestPolicy(
    val requestTimeoutMs: Long,
    val socketTimeoutMs: Long,
    val maxRetries: Int,
)
