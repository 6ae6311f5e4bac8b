package com.garsavan.ads.internal.backend.model

import com.garsavan.internal.backend.model.DeviceInfo
import kotlinx.serialization.Serializable

@Serializable
internal data class ConfigRequest(
  val userId: String,
  val deviceInfo: DeviceInfo,
  val ads: Ads
) {
  override fun toString(): String {
    // When both networks are set only applovin is printed; levelplay shows only if applovin is
    // null, and "(none)" if both are.
    val adsNetworkInfo = ads.applovin?.let {
      """
              |    applovin: {
              |      adFormat: ${it.adFormat}
              |      countryCode: ${it.countryCode}
              |      platform: ${it.platform}
              |      requestId: ${it.requestId}
              |    }
              """.trimMargin()

    } ?: ads.levelplay?.let {
      """
            |    levelplay: {
            |      adFormat: ${it.adFormat}
            |      countryCode: ${it.countryCode}
            |      platform: ${it.platform}
            |      requestId: ${it.requestId}
            |    }
            """.trimMargin()
    } ?: "    (none)"

    // The network text arrives already trimmed, so its first line gets the margin bar here and
    // its other lines, which have none, are left as they are.
    return """
        |ConfigRequest:
        |  userId: ${userId}
        |  deviceInfo:
        |    store: ${deviceInfo.store}
        |    timezone: ${deviceInfo.timezone}
        |    locale: ${deviceInfo.locale}
        |  ads:
        |${adsNetworkInfo}
        """.trimMargin()
  }
}
