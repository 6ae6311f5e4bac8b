/*
 * Holds one serializable boolean flag, which decodes to false when the field is absent, and prints
 * it as an indented brace block.
 */
package com.garsavan.ads.internal.backend.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class FeatureFlags(
  @SerialName("rewardedInterstitialFallbackEnabled")
  val rewardedInterstitialFallbackEnabled: Boolean = false
) {
  override fun toString(): String {
    // trimMargin cuts each line up to its bar, so every output line keeps its four- or six-space
    // indent.
    return """
        |    {
        |      rewardedInterstitialFallbackEnabled: ${rewardedInterstitialFallbackEnabled}
        |    }
        """.trimMargin()
  }
}
