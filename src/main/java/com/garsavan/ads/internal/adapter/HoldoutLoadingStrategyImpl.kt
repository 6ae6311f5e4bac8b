/*
 * Loads a holdout ad for a single ad unit through AdInstanceOperations. It asks
 * createOrGetAdInstance for an instance under the "holdout" strategy and returns it at once if it
 * is already ready. Otherwise it suspends on startLoadingAd with isHoldout set. A null at either
 * step becomes a failure carrying FullscreenAdapter.noAdAvailableException.
 */
package com.garsavan.ads.internal.adapter

import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanAdInternal
import com.garsavan.ads.internal.model.AdUnit
import com.garsavan.internal.util.GarsavanLogger

/**
 * Implementation of holdout loading strategy.
 */
internal class HoldoutLoadingStrategyImpl : HoldoutLoadingStrategy {

    companion object {
        private const val TAG = "HoldoutLoadingStrategy"
    }

    override suspend fun loadAdHoldout(
        adFormatType: GarsavanAdFormatType,
        adUnit: AdUnit,
        requestId: String,
        trackAdSequentialCall: (
            ad: GarsavanAdInternal?,
            placementFormatType: GarsavanAdFormatType,
            isHoldout: Boolean,
            errorMessage: String,
        ) -> Unit,
        adInstanceOperations: AdInstanceOperations,
    ): Result<GarsavanAdInternal> {
        val adInstances = adInstanceOperations.createOrGetAdInstance(
            listOf(adUnit),
            adFormatType,
            adFormatType,
            "holdout",
        ) ?: return Result.failure(FullscreenAdapter.noAdAvailableException)

        // Only one ad unit was passed in, so the first returned instance is the one used.
        val ad = adInstances.first()

        // A ready instance is returned without calling startLoadingAd, so trackAdSequentialCall is
        // not invoked for it here.
        if (ad.isReady) {
            GarsavanLogger.info(TAG, "Holdout ad already ready: ${ad.adUnitId}")
            return Result.success(ad)
        }

        GarsavanLogger.info(TAG, "Starting holdout load for ad: ${ad.adUnitId}")

        // Both the ad format and the placement format receive adFormatType.
        val loadedAd = adInstanceOperations.startLoadingAd(
            adFormatType,
            adFormatType,
            ad,
            isHoldout = true,
            requestId,
            trackAdSequentialCall,
        )

        return loadedAd?.let { Result.success(it) } ?: Result.failure(FullscreenAdapter.noAdAvailableException)
    }
}
