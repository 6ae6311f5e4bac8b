/*
 * Holds connect, socket and whole-request timeouts in milliseconds, defaulting to 6, 5 and 10
 * seconds.
 */
package com.garsavan.internal.backend

data class TimeoutConfig(
    val connectMs: Long = 6_000L,
    val socketMs: Long = 5_000L,
    val requestMs: Long = 10_000L
)
