/*
 * Loads fullscreen ads of one format through a FullscreenAdapter and turns the results into
 * LoadEvent values. Trial loads give the adapter two callbacks, one for a finished load and one
 * for a request skipped by cooldown. Holdout loads give it only the finished-load callback. Each
 * callback launches its logging on the injected scope, so the adapter is not held up while events
 * are written. The mediator country code and consent are read when each event is logged, not when
 * the loader is built.
 */
package com.garsavan.ads.internal.service

import com.garsavan.ads.GarsavanAdError
import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanAdInternal
import com.garsavan.ads.toGarsavanAd
import com.garsavan.ads.internal.ConsentSnapshot
import com.garsavan.ads.internal.adapter.FullscreenAd
import com.garsavan.ads.internal.adapter.FullscreenAdapter
import com.garsavan.ads.internal.adapter.LoadEvent
import com.garsavan.ads.internal.model.AdUnit
import com.garsavan.ads.internal.repository.logBidRequestSkippedDueToCooldown
import com.garsavan.ads.internal.repository.logBidResponseEvent
import com.garsavan.internal.repository.ConfigRepository
import com.garsavan.internal.repository.EventRepository
import com.garsavan.internal.util.GarsavanLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Every event logged by this loader carries the same mediatorName and this loader's adFormatType,
 * so one instance serves one format.
 */
internal class FullscreenAdLoader(
    private val scope: CoroutineScope,
    private val eventRepository: EventRepository,
    private val fullscreenAdapter: FullscreenAdapter,
    private val adFormatType: GarsavanAdFormatType,
    /** Provides the mediator's country code. */
    private val mediatorCountryCodeProvider: () -> String,
    private val mediatorName: String,
    private val configRepository: ConfigRepository,
    /** Supplies the current consent snapshot for tracked events. */
    private val consentSnapshotProvider: () -> ConsentSnapshot = { ConsentSnapshot() },
) {

    /**
     * Load a trial-group ad.
     */
    suspend fun loadTrial(publisherAdUnitId: String?): LoadEvent {
        // No failure branch exists here: the adapter returns an ad directly, so this method only
        // ever builds Success.
        val ad = fullscreenAdapter.loadTrial(
            adFormatType = adFormatType,
            publisherAdUnitId = publisherAdUnitId,
            onAdCompleted = ::trackAdSequentialCall,
            onAdSkipped = ::trackCooldownSkip,
        )

        // The ad unit id logged here is the one reported by the adapter, which can differ from
        // publisherAdUnitId and is known even when publisherAdUnitId is null.
        GarsavanLogger.info(TAG, "Ad loaded for $adFormatType: ${ad.adUnitId}")
        return LoadEvent.Success(ad.toGarsavanAd())
    }

    /**
     * Load a holdout-group ad from the given ad unit.
     */
    suspend fun loadHoldout(adUnitId: String, requestId: String): LoadEvent {
        // The holdout path passes its own requestId and wraps the raw id in an AdUnit. It supplies
        // no skip callback, so cooldown skips are not logged for holdout loads.
        val result = fullscreenAdapter.loadHoldout(
            adFormatType,
            AdUnit(adUnitId = adUnitId),
            requestId,
            ::trackAdSequentialCall,
        )
        // A failed holdout load becomes NoFill. The adapter's GarsavanAdError is kept when present;
        // otherwise the message, or "Unknown error" if there is none, is wrapped with this ad unit
        // id.
        return result.fold(
            onSuccess = { ad -> LoadEvent.Success(ad.toGarsavanAd()) },
            onFailure = { error ->
                // Preserve the original GarsavanAdError if available
                val garsavanError = (error as? FullscreenAdapter.AdLoadFailedException)?.error
                    ?: GarsavanAdError(error.message ?: "Unknown error", adUnitId)
                LoadEvent.NoFill(garsavanError)
            },
        )
    }

    // Delegates with this loader's format, so the caller needs no format argument.
    fun notifyShown() = fullscreenAdapter.notifyShown(adFormatType)

    // Its parameter list matches the adapter's onAdCompleted callback, which calls it with the
    // loaded ad and that load's outcome.
    private fun trackAdSequentialCall(
        ad: GarsavanAdInternal,
        placementFormat: GarsavanAdFormatType,
        isHoldout: Boolean,
        loadFailMessage: String?,
    ) {
        // The caller returns before the event is written. For example, a loadFailMessage of ""
        // gives isFilled true but still passes "" as unfilledReason.
        scope.launch {
            // A null or blank loadFailMessage counts as success. Ads that are not FullscreenAd
            // take consent from the provider and report null bid floor and fallback flag.
            eventRepository.logBidResponseEvent(
                requestId = ad.requestId,
                adLoadId = ad.adLoadId,
                placementTag = ad.placementTag,
                adFormat = ad.adFormat,
                adSource = ad.networkName,
                cpmFloorAdUnitId = ad.adUnitId,
                isFilled = loadFailMessage.isNullOrBlank(),
                unfilledReason = loadFailMessage,
                winningBidValue = ad.revenue,
                creativeId = ad.creativeId,
                isHoldout = isHoldout,
                initOutcome = configRepository.initOutcome,
                latencyMillis = ad.latency,
                placementFormat = placementFormat.name,
                mediatorCountryCode = mediatorCountryCodeProvider(),
                mediator = mediatorName,
                consent = (ad as? FullscreenAd)?.consentSnapshot ?: consentSnapshotProvider(),
                overrideBidFloor = (ad as? FullscreenAd)?.overrideBidFloor,
                isFallback = (ad as? FullscreenAd)?.isFallback,
            )
        }
    }

    // Its parameters match the adapter's onAdSkipped callback. No ad exists at this point, so
    // consent always comes from the provider.
    private fun trackCooldownSkip(adUnitId: String, adFormat: String, requestId: String) {
        scope.launch {
            eventRepository.logBidRequestSkippedDueToCooldown(
                requestId = requestId,
                adUnitId = adUnitId,
                adFormat = adFormat,
                mediator = mediatorName,
                mediatorCountryCode = mediatorCountryCodeProvider(),
                initOutcome = configRepository.initOutcome,
                consent = consentSnapshotProvider(),
            )
        }
    }

    companion object {
        /**
         * This tag labels every log line this loader writes.
         */
        private const val TAG = "AdLoader"
    }
}
