/*
 * Serializable request carrying a user id, device details and an ads section, with a readable
 * multi-line text form.
 */
package com.garsavan.ads.backend.model

import kotlinx.serialization.Serializable

@Serializable
internal data class ConfigRequest(
    val userId: String,
    val deviceInfo: DeviceInfo,
    val ads: Ads
) {
    /**
     * Prints four deviceInfo fields and the applovin entry's four fields, indented under their
     * parents.
     */
    override fun toString(): String {
        // trimMargin removes each line's text up to and including the leading bar, and drops the
        // blank first and last lines.
        return """
        |ConfigRequest:
        |  userId: $userId
        |  deviceInfo:
        |    store: ${deviceInfo.store}
        |    timezone: ${deviceInfo.timezone}
        |    locale: ${deviceInfo.locale}
        |    appVersion: ${deviceInfo.appVersion}
        |  ads:
        |    applovin: {
        |      adFormat: ${ads.applovin.adFormat}
        |      countryCode: ${ads.applovin.countryCode}
        |      platform: ${ads.applovin.platform}
        |      requestId: ${ads.applovin.requestId}
        |    }
        """.trimMargin()
    }
}
