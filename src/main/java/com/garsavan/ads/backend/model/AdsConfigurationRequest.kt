/*
 * Defines the serializable request body that carries a user id and device details for fetching ads
 * configuration, plus a readable multi-line dump of it.
 */
package com.garsavan.ads.backend.model

import kotlinx.serialization.Serializable
import kotlin.text.trimMargin

@Serializable
internal data class AdsConfigurationRequest(
    val userId: String,
    val deviceInfo: DeviceInfo
)
{
    /**
     * trimMargin drops the blank first and last lines and each leading "|" margin, so only userId
     * and four device fields print.
     */
    override fun toString() = """
        |ConfigRequest:
        |  userId: ${userId}
        |  deviceInfo:
        |    store: ${deviceInfo.store}
        |    timezone: ${deviceInfo.timezone}
        |    locale: ${deviceInfo.locale}
        |    appVersion: ${deviceInfo.appVersion}
        """.trimMargin()


}
