/*
 * Holds the ads configuration that kotlinx.serialization decodes from the keys featureFlags and
 * adFormats; a missing key leaves its section null through the default.
 */
package com.garsavan.ads.internal.backend.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class AdsConfiguration(
    @SerialName("featureFlags")
    val featureFlags: FeatureFlags? = null,
    @SerialName("adFormats")
    val adFormats: AdFormats? = null
) {
    /**
     * Prints an absent section as the word null.
     */
    override fun toString(): String {
        return """
            |  {
            |    featureFlags: ${featureFlags?.toString() ?: "null"},
            |    adFormats: ${adFormats?.toString() ?: "null"}
            |  }
            """.trimMargin()
    }
}
