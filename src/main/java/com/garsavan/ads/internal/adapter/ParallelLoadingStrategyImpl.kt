/*
 * Picks one fullscreen ad from several ad units by loading them side by side. AdInstanceOperations
 * supplies the ad instances and builds the fallback order. Instances that are already ready are
 * ranked by findHighestCpmAd, while every instance that is not ready is started as an async job in
 * the injected scope. A ready winner is returned at once; otherwise the first non-null load
 * result, in completion order, wins.
 */
package com.garsavan.ads.internal.adapter

import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanAdInternal
import com.garsavan.ads.internal.model.AdUnit
import com.garsavan.internal.util.GarsavanLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.merge

/**
 * Implementation of [ParallelLoadingStrategy].
 * Loads multiple ad units in parallel. Returns the highest-CPM ad that is already ready,
 * or else the first ad that finishes loading.
 */
internal class ParallelLoadingStrategyImpl(
    private val scope: CoroutineScope
) : ParallelLoadingStrategy {

    override suspend fun loadAdParallel(
        adFormatType: GarsavanAdFormatType,
        placementFormat: GarsavanAdFormatType,
        adUnits: List<AdUnit>,
        requestId: String,
        trackAdSequentialCall: (GarsavanAdInternal?, GarsavanAdFormatType, Boolean, String) -> Unit,
        adInstanceOperations: AdInstanceOperations,
    ): Result<GarsavanAdInternal> {

        val fallbackAdUnitOrderList = adInstanceOperations
            .createAndStoreFallbackAdUnitOrderList(
                adFormatType = adFormatType,
                adUnits = adUnits
            )

        // A null instance list ends the call with the shared no-ad failure before any loading
        // starts.
        val adInstances = adInstanceOperations.createOrGetAdInstance(
            adUnits = adUnits,
            adFormatType = adFormatType,
            placementFormat = placementFormat,
            loadingStrategy = "parallel",
        ) ?: return Result.failure(
            exception = FullscreenAdapter.noAdAvailableException,
        )

        val adsAlreadyLoaded = adInstances.filter {
            it.isReady
        }
        val adsToBeLoaded = adInstances.filter {
            !it.isReady
        }.associateWith { ad: FullscreenAd ->
            scope.async {
                adInstanceOperations.startLoadingAd(
                    adFormatType = adFormatType,
                    placementFormatType = placementFormat,
                    ad = ad,
                    isHoldout = false,
                    requestId = requestId,
                    trackAdSequentialCall = trackAdSequentialCall,
                )
            }
        }

        GarsavanLogger.info(
            TAG,
            "Ads loaded: $adsAlreadyLoaded",
        )

        GarsavanLogger.info(
            TAG,
            "Ads to be loaded: ${adsToBeLoaded.keys}",
        )

        if (adsAlreadyLoaded.isNotEmpty()) {
            val ad = adInstanceOperations.findHighestCpmAd(
                adFormatType = adFormatType,
                loadedAds = adsAlreadyLoaded,
                fallbackOrderList = fallbackAdUnitOrderList,
            )

            // A null from the ranking falls through to waiting on the pending loads.
            if (ad != null) {
                return Result.success(ad)
            }
        }

        // merge emits results as jobs finish, nulls are dropped, and firstOrNull stops collecting
        // at the first ad; with no pending jobs or only null results it yields null.
        val ad = adsToBeLoaded.values.map {
            flow { emit(it.await()) }
        }.merge().filterNotNull().firstOrNull()
        return if (ad != null) {
            Result.success(ad)
        } else {
            Result.failure(
                FullscreenAdapter.noAdAvailableException,
            )
        }
    }

    companion object {
        private const val TAG = "ParallelLoadingStrategy"
    }
}
