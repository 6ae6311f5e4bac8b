package com.garsavan.ads.internal.adapter

import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.internal.model.AdUnit
import com.garsavan.internal.util.GarsavanLogger
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The continuous-loading disposition: keeps a loaded ad parked until it is shown,
 * and restarts the cycle when the mediation SDK invalidates the parked ad.
 */
internal class ContinuousLoadingStrategy : FullscreenAdStrategy() {

    /** Maps each update signal to the currently loaded ad for [adFormatType]. */
    private fun awaitLoadedAd(updates: Flow<Unit>, adFormatType: GarsavanAdFormatType): Flow<FullscreenAd?> =
        updates.map { getLoadedAd(adFormatType) }

    /**
     * Suspends until the parked ad is shown (someone resumes the continuation held in
     * [continuationSlot]) or until the mediation SDK invalidates it.
     */
    private suspend fun awaitAdShownOrInvalidated(
        continuationSlot: AtomicReference<CancellableContinuation<Unit>?>,
        loadedAd: LoadedAd,
    ) {
        coroutineScope {
            var invalidationWatcher: Job? = null
            try {
                suspendCancellableCoroutine<Unit> { continuation ->
                    continuationSlot.set(continuation)
                    // Clearing the slot on cancellation keeps a later show from resuming a dead
                    // continuation.
                    continuation.invokeOnCancellation { continuationSlot.set(null) }
                    invalidationWatcher = launch {
                        // Only a change from the count recorded when the ad was loaded counts as
                        // an invalidation.
                        loadedAd.ad.invalidationCount.first { it != loadedAd.invalidationBaseline }
                        GarsavanLogger.warn(
                            "ContinuousLoadingStrategy",
                            "Parked ${loadedAd.ad.adUnitId} invalidated by the mediation SDK, restarting cycle"
                        )
                        // getAndSet(null) lets only one side take the continuation, so a show
                        // racing the invalidation never resumes it twice.
                        continuationSlot.getAndSet(null)?.resume(Unit)
                    }
                }
            } finally {
                // The watcher is a child of coroutineScope, so it must be cancelled here or this
                // call would not return after the ad is shown.
                invalidationWatcher?.cancel()
            }
        }
    }

    private inner class IdleBackoff {
        /** Suspends until the wakeup count moves away from [observedWakeupCount], or the timeout elapses. */
        suspend fun idle(observedWakeupCount: Int, timeoutMillis: Long): Int? =
            withTimeoutOrNull(timeoutMillis) {
                // Returns the new wakeup count, or null when the timeout elapses first.
                wakeupUpdates.first { it != observedWakeupCount }
            }
    }

    /**
     * A non-null override floor replaces bidFloor; ties keep their input order, and an empty list
     * elects null.
     */
    companion object {
        /** Orders ad units by ascending effective bid floor and picks the lowest one. */
        fun electFallback(adUnits: List<AdUnit>): AdUnit? =
            adUnits.sortedBy { it.overrideBidFloor ?: it.bidFloor }.firstOrNull()

        /** Orders ad units by descending effective bid floor. */
        fun partitionAdUnits(adUnits: List<AdUnit>): List<AdUnit> =
            adUnits.sortedByDescending { it.overrideBidFloor ?: it.bidFloor }
    }
}
