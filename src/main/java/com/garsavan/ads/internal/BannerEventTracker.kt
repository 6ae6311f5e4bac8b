/*
 * Reports banner lifecycle events (load success or failure, revenue, clicks and display failures)
 * to an event repository, each tagged with one request ID. Every method launches a coroutine in
 * the given scope and returns at once. Holdout and init state are read through lambdas inside each
 * coroutine, so they reflect state when it runs, not when the method was called.
 */
package com.garsavan.ads.internal

import com.garsavan.ads.GarsavanAdInternal
import com.garsavan.ads.internal.repository.trackAdClicked
import com.garsavan.ads.internal.repository.trackAdRevenue
import com.garsavan.ads.internal.repository.trackAdShowFailed
import com.garsavan.ads.internal.repository.trackSequentialCall
import com.garsavan.internal.repository.EventRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class BannerEventTracker(
    private val eventRepository: EventRepository,
    private val scope: CoroutineScope,
    private val requestId: String,
    private val isInitSuccess: () -> Boolean,
    private val isHoldout: () -> Boolean,
) {
    /**
     * Passed last in load and revenue reports; click and display-failure reports don't take it.
     */
    private val placementFormat = "BANNER"

    /**
     * Fills the report from the loaded ad's fields, with true and a null error message.
     */
    fun trackLoadSuccess(ad: GarsavanAdInternal) {
        scope.launch {
            trackSequentialCall(
                eventRepository, requestId, ad.adLoadId, ad.placementTag,
                ad.adFormat, ad.networkName, ad.adUnitId, true, null, ad.revenue, ad.creativeId,
                isHoldout(), isInitSuccess(), ad.latency, placementFormat,
            )
        }
    }

    /**
     * With no ad loaded, passes an empty placement tag, a literal BANNER, false and the error,
     * with nulls for network, revenue, creative and latency.
     */
    fun trackLoadFailed(adUnitId: String, adLoadId: String, errorMsg: String) {
        scope.launch {
            trackSequentialCall(
                eventRepository, requestId, adLoadId, "", "BANNER",
                null, adUnitId, false, errorMsg, null, null, isHoldout(), isInitSuccess(),
                null, placementFormat,
            )
        }
    }

    fun trackRevenue(ad: GarsavanAdInternal) {
        scope.launch {
            trackAdRevenue(
                eventRepository, requestId, ad.adLoadId, ad.placementTag,
                ad.adUnitId, ad.adFormat, ad.networkName, ad.revenue, ad.creativeId,
                isHoldout(), isInitSuccess(), placementFormat,
            )
        }
    }

    /**
     * Passes null right after the load ID and no placement format.
     */
    fun trackClicked(ad: GarsavanAdInternal) {
        scope.launch {
            trackAdClicked(
                eventRepository, requestId, ad.adLoadId, null, ad.adUnitId,
                ad.adFormat, ad.networkName, ad.creativeId, isHoldout(), isInitSuccess(),
            )
        }
    }

    fun trackDisplayFailed(ad: GarsavanAdInternal, errorMsg: String) {
        scope.launch {
            trackAdShowFailed(
                eventRepository, requestId, ad.adLoadId, ad.adFormat, ad.networkName,
                ad.creativeId, isHoldout(), isInitSuccess(), errorMsg, ad.adUnitId,
            )
        }
    }
}
