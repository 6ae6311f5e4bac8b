/*
 * Loads one holdout ad unit through the shared AdInstanceOperations: it gets or creates the unit's
 * instance, returns it at once if it is already ready, and otherwise starts a load and wraps the
 * outcome in a Result.
 */
package com.garsavan.ads.internal.adapter.applovin

import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanAdInternal
import com.garsavan.ads.internal.model.ApplovinAdUnit
import com.garsavan.internal.util.GarsavanLogger

internal class HoldoutLoadingStrategyImpl : HoldoutLoadingStrategy {
    
    companion object {
        private const val TAG = "HoldoutLoadingStrategy"
    }
    
    override suspend fun loadAdHoldout(
        adFormatType: GarsavanAdFormatType,
        adUnit: ApplovinAdUnit,
        requestId: String,
        trackAdSequentialCall: (GarsavanAdInternal, GarsavanAdFormatType, Boolean, String) -> Unit,
        adInstanceOperations: AdInstanceOperations
    ): Result<GarsavanAdInternal> {
        // The ad format is passed for both format arguments because the holdout call takes no
        // separate placement format; a null return ends the load with the shared failure.
        val adInstances = adInstanceOperations.createOrGetAdInstance(
            listOf(adUnit),
            adFormatType,
            adFormatType,
            "holdout"
        ) ?: return Result.failure(FullscreenAdapter.noAdAvailableException)
        
        // Expects a non-empty list; otherwise first() throws.
        val ad = adInstances.first()
        // A ready instance never reaches startLoadingAd, so no load starts and the tracking
        // callback is not called.
        if (ad.isReady) {
            GarsavanLogger.info(TAG, "Holdout ad already ready: ${ad.adUnitId}")
            return Result.success(ad)
        }
        
        GarsavanLogger.info(TAG, "Starting holdout load for ad: ${ad.adUnitId}")
        // Load and track event
        val loadedAd = adInstanceOperations.startLoadingAd(
            adFormatType, adFormatType, ad, true, requestId, trackAdSequentialCall
        )
        
        // A null from startLoadingAd gives the same shared exception instance as a missing
        // instance, so callers cannot tell the two cases apart.
        return if (loadedAd != null)
            Result.success(loadedAd)
        else
            Result.failure(FullscreenAdapter.noAdAvailableException)
    }
}
