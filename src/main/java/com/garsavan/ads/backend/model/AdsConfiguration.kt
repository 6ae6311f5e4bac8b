/*
 * Serializable configuration holding optional feature flags and ad formats, each defaulting to
 * null when its key is absent.
 */
package com.garsavan.ads.backend.model

import com.garsavan.ads.internal.backend.model.AdFormats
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
   * Prints absent sections as null; trimMargin strips indentation through each leading pipe.
   */
  override fun toString() = """
  |  {
  |    featureFlags: ${featureFlags?.toString() ?: "null"},
  |    adFormats: ${adFormats?.toString() ?: "null"}
  |  }
  """.trimMargin()
}
