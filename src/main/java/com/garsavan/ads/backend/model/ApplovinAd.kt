/*
 * Serializable value holding an ad request's format, country, platform and request id.
 */
package com.garsavan.ads.backend.model

import kotlinx.serialization.Serializable

@Serializable
data class ApplovinAd(
    val adFormat: String,
    val countryCode: String,
    val platform: String,
    val requestId: String
)
