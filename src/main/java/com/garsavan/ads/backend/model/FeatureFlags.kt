/*
 * Holds serializable feature switches; the fallback switch defaults to false when serialized data
 * leaves it out.
 */
package com.garsavan.ads.backend.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class FeatureFlags(
    @SerialName("rewardedInterstitialFallbackEnabled")
    val rewardedInterstitialFallbackEnabled: Boolean = false,
) {
    /**
     * Builds indented multi-line text, where trimMargin strips everything up to and including each
     * leading pipe.
     */
    override fun toString(): String {
        return """
        |    {
        |      rewardedInterstitialFallbackEnabled: $rewardedInterstitialFallbackEnabled
        |    }
        """.trimMargin()
    }
}
