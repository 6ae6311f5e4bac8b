package com.garsavan.ads.internal.adapter

import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanAdInternal
import com.garsavan.ads.internal.model.AdUnit

internal interface AdInstanceManager {
    /**
     * Exposed read-only. Interstitial and rewarded orders are kept in separate lists.
     */
    val interstitialAdUnitOrderList: List<String>
    val rewardedAdUnitOrderList: List<String>

    /**
     * Create or get ad instance
     * @param adUnits List of ad units in order
     * @param adFormatType Ad format type
     * @param placementFormat Placement format type
     * @param loadingStrategy Loading strategy
     */
    fun createOrGetAdInstance(
        adUnits: List<AdUnit>,
        adFormatType: GarsavanAdFormatType,
        placementFormat:GarsavanAdFormatType,
        loadingStrategy: String
    ) : List<FullscreenAd>?

    /**
     * Start loading the given ad instance on its provider
     *
     * @param ad ad instance to load
     */
    suspend fun startLoadingAd(
        adFormatType: GarsavanAdFormatType,
        placementFormatType: GarsavanAdFormatType,
        ad: FullscreenAd,
        isHoldout: Boolean,
        adLoadId: String,
        requestId: String,
        trackAdSequentialCall: (ad: GarsavanAdInternal, adFormatType: GarsavanAdFormatType, isHoldout: Boolean, failureReason: String) -> Unit
    ): FullscreenAd?

    fun findHighestCpmAd(
        adFormatType: GarsavanAdFormatType,
        loadedAds: List<FullscreenAd>
    ): FullscreenAd?



    /**
     * Assign appropriate auto retry for each ad unit id for applovin max
     *
     * @param adUnits list of ad unit ids
     */
    fun configureApplovinAutoRetryForAdUnitIds(adUnits: List<String>)
    /**
     * Configure application provider so it assign labels for each ad unit for backToBack
     *
     * @param adUnits list of ad unit ids
     */
    fun configureBackToBackForAdUnitIds(adUnits: List<String>)

    fun newAdLoadId(): String

    /**
     * Unlike setExtraParameter, this accepts any object as the value, not only a string. Both are
     * addressed by format and ad unit id, and both take null.
     */
    fun setLocalExtraParameter(
        adFormatType: GarsavanAdFormatType,
        adUnitId: String,
        key: String,
        value: Any?
    )

    fun setExtraParameter(
        adFormatType: GarsavanAdFormatType,
        adUnitId: String,
        key: String,
        value: String?
    )

    /**
     * Typed as a read-only Map keyed by string, with one map per format like the order lists.
     */
    val interstitialInstances: Map<String, FullscreenAd>

    val rewardedInstances: Map<String, FullscreenAd>

}
