/*
 * Serializable request carrying the user id, request id and device info.
 */
package com.garsavan.internal.backend.model

import kotlinx.serialization.Serializable

@Serializable
internal data class FetchStrategyRequest(
    val userId: String,
    val requestId: String,
    val deviceInfo: ConfigDeviceInfo,
)
