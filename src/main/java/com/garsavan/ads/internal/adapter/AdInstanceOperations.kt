package com.garsavan.ads.internal.adapter

import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanAdInternal
import com.garsavan.ads.internal.model.AdUnit

/**
 * Adapter interface for operations on ad instances and the ad unit order lists
 * used by the loading strategies.
 */
internal interface AdInstanceOperations {
    /**
     * Read-only; createAndStoreFallbackAdUnitOrderList replaces the per-format ad unit order.
     */
    val rewardedAdUnitOrderList: List<String>
    val interstitialAdUnitOrderList: List<String>
    /**
     * One instance map per format, kept across calls so createOrGetAdInstance can return an
     * existing instance instead of a new one.
     */
    val rewardedInstances: MutableMap<String, FullscreenAd>
    val interstitialInstances: MutableMap<String, FullscreenAd>

    /**
     * Configure ad instances for auto retry.
     *
     * @param adUnits The ad unit IDs to configure for auto retry.
     */
    fun configureApplovinAutoRetryForAdUnitIds(adUnits: List<String>)

    /**
     * Load an ad with specific format configurations.
     *
     * @param adFormatType The format type of the ad to load.
     * @param placementFormatType The placement format type.
     * @param ad The FullscreenAd instance to load.
     * @param isHoldout Whether this is a holdout request.
     * @param requestId The request ID for analytics.
     * @param trackAdSequentialCall Callback for tracking ad sequential calls.
     * @return FullscreenAd if successful, null otherwise.
     */
    suspend fun startLoadingAd(
        adFormatType: GarsavanAdFormatType,
        placementFormatType: GarsavanAdFormatType,
        ad: FullscreenAd,
        isHoldout: Boolean,
        requestId: String,
        trackAdSequentialCall: (
            ad: GarsavanAdInternal?,
            placementFormatType: GarsavanAdFormatType,
            isHoldout: Boolean,
            errorMessage: String,
        ) -> Unit,
    ): FullscreenAd?

    /**
     * Create or get the ad instances for a list of ad units.
     *
     * @param adUnits The ad units to create/get instances for.
     * @param adFormatType The ad format type.
     * @param placementFormat The placement format.
     * @param loadingStrategy The loading strategy to use.
     * @return List of ad instances, or null if none are available.
     */
    fun createOrGetAdInstance(
        adUnits: List<AdUnit>,
        adFormatType: GarsavanAdFormatType,
        placementFormat: GarsavanAdFormatType,
        loadingStrategy: String,
    ): List<FullscreenAd>?

    /**
     * Create and store fallback ad unit order list.
     *
     * @param adFormatType The format type of the ad.
     * @param adUnits List of ad units.
     */
    fun createAndStoreFallbackAdUnitOrderList(adFormatType: GarsavanAdFormatType, adUnits: List<AdUnit>): List<String>

    /**
     * Chooses one of loadedAds by CPM, with fallbackOrderList as the ad unit order to use
     * otherwise. Null means no ad was chosen.
     */
    fun findHighestCpmAd(
        adFormatType: GarsavanAdFormatType,
        loadedAds: List<FullscreenAd>,
        fallbackOrderList: List<String>,
    ): FullscreenAd?
}
