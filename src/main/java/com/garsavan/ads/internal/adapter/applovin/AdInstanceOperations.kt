/*
 * Declares operations on ApplovinAd instances for interstitial and rewarded formats, exposing
 * per-format instance maps and string order lists. Implementations configure auto-retry, create or
 * reuse instances, load an ad in a suspend call that reports through a tracking callback, and pick
 * the highest-CPM loaded ad with a fallback order list.
 */
package com.garsavan.ads.internal.adapter.applovin

import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanAdInternal
import com.garsavan.ads.internal.model.ApplovinAdUnit

internal interface AdInstanceOperations {
    /**
     * Exposed as read-only Map, so callers cannot change the stored instances through this
     * interface.
     */
    val interstitialInstances: Map<String, ApplovinAd>
    val rewardedInstances: Map<String, ApplovinAd>
    val interstitialAdUnitOrderList: List<String>
    val rewardedAdUnitOrderList: List<String>

    fun configureApplovinAutoRetryForAdUnitIds(adUnits: List<String>)

    /**
     * The result is nullable, so callers must handle null separately from an empty list.
     */
    fun createOrGetAdInstance(
        adUnits: List<ApplovinAdUnit>,
        adFormatType: GarsavanAdFormatType,
        placementFormat: GarsavanAdFormatType,
        loadingStrategy: String
    ): List<ApplovinAd>?

    fun findHighestCpmAd(
        adFormatType: GarsavanAdFormatType,
        loadedAds: List<ApplovinAd>,
        fallbackOrderList: List<String>
    ): ApplovinAd?

    suspend fun startLoadingAd(
        adFormatType: GarsavanAdFormatType,
        placementFormatType: GarsavanAdFormatType,
        ad: ApplovinAd,
        isHoldout: Boolean,
        requestId: String,
        trackAdSequentialCall:
            (ad: GarsavanAdInternal,
             adPlacement: GarsavanAdFormatType,
             isHoldout: Boolean,
             error: String) -> Unit
    ): ApplovinAd?

    fun createAndStoreFallbackAdUnitOrderList(
        adFormatType: GarsavanAdFormatType,
        adUnits: List<ApplovinAdUnit>
    ): List<String>
}
