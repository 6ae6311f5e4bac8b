/*
 * Serializable payload carrying a user ID and device details for config initialization.
 */
package com.garsavan.internal.backend.model

import kotlinx.serialization.Serializable

@Serializable
internal data class ConfigInitRequest(
    val userId: String,
    val deviceInfo: ConfigDeviceInfo,
)
