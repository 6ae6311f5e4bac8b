/*
 * Pairs a user id with device info as a serializable ads configuration request; neither field has
 * a default, so both are required when decoding.
 */
package com.garsavan.ads.internal.backend.model

import com.garsavan.internal.backend.model.DeviceInfo
import kotlinx.serialization.Serializable

@Serializable
data class AdsConfigurationRequest (
    val userId: String,
    val deviceInfo: DeviceInfo
) {
    /**
     * Shows only the store, timezone and locale of deviceInfo.
     */
    override fun toString(): String {
        return """
            |ConfigRequest:
            |  userId: $userId
            |  deviceInfo:
            |    store: ${deviceInfo.store}
            |    timezone: ${deviceInfo.timezone}
            |    locale: ${deviceInfo.locale}
            """.trimMargin()
    }
}
