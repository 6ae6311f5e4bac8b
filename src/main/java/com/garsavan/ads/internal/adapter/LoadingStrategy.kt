/*
 * Loading runs per format: startLoading begins it, awaitLoadedAd or getLoadedAd hand out ads,
 * onAdShown sets up the next load after a show, and stopLoading or stopAll end it.
 */
package com.garsavan.ads.internal.adapter

import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanAdInternal

/**
 * Keeps trial ads of each format loaded in the background, from the strategy's ad units.
 */
internal interface LoadingStrategy {
    /**
     * Starts loading [adFormatType] once; later calls only record [publisherAdUnitId].
     * [trackCooldownSkip] gets (adUnitId, format name, requestId) for each unit skipped by cooldown.
     */
    fun startLoading(
        adFormatType: GarsavanAdFormatType,
        publisherAdUnitId: String?,
        trackAdSequentialCall: (GarsavanAdInternal, GarsavanAdFormatType, Boolean, String) -> Unit,
        trackCooldownSkip: (String, String, String) -> Unit,
    )

    /**
     * A check for a ready ad of the format that does not suspend.
     */
    fun hasLoadedAd(adFormatType: GarsavanAdFormatType): Boolean

    /**
     * Returns at once; null means there is no ready ad to hand out right now.
     */
    fun getLoadedAd(adFormatType: GarsavanAdFormatType): FullscreenAd?

    /** Returns a ready ad, suspending until one loads. Loading must have been started. */
    suspend fun awaitLoadedAd(adFormatType: GarsavanAdFormatType): FullscreenAd

    /** Tells the loops an ad of [adFormatType] was shown, so they load the next one. */
    fun onAdShown(adFormatType: GarsavanAdFormatType)

    /**
     * Stops loading for one format; stopAll does the same for every format.
     */
    fun stopLoading(adFormatType: GarsavanAdFormatType)

    fun stopAll()
}
