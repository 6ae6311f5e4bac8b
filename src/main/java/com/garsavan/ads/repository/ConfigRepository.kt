/*
 * Contract for talking to the configuration backend: a startup call, a per-format ad unit lookup
 * tagged with a request ID, and an ads configuration fetch. Ad formats and the fallback flag are
 * exposed as properties beside these calls.
 */
package com.garsavan.ads.repository

import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.internal.backend.model.AdFormats
import com.garsavan.ads.backend.model.AdUnit
import com.garsavan.ads.backend.model.AdUnitsResponse
import com.garsavan.ads.backend.model.AdsConfigurationResponse

internal interface ConfigRepository {

    suspend fun initializeGarsavan(): Result<AdUnitsResponse>

    suspend fun fetchAdUnitIds(
        adFormatType: GarsavanAdFormatType,
        requestId: String
    ): Result<List<AdUnit>>

    suspend fun getAdsConfiguration(): Result<AdsConfigurationResponse>

    val adFormats: AdFormats?

    var REWARDED_INTERSTITIAL_FALLBACK_ENABLED: Boolean
}
