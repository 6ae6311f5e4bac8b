/*
 * Loads fullscreen ads for one ad format, using an ad unit list that init fetches in the
 * background and that loadGarsavan waits for before loading. The fetch coroutine writes
 * requestIdWithAdUnitIds and the sequential-unit list, and loadGarsavan reads them, so init must
 * run first or loadGarsavan throws. loadAd chooses the adapter's parallel or sequential path and
 * turns the result into LoadEvent.Success or LoadEvent.NoFill. Each single-unit attempt is
 * reported through trackAdSequentialCall, which sends the event in its own coroutine on the shared
 * scope.
 */
package com.garsavan.ads.internal.service

import androidx.annotation.VisibleForTesting
import com.garsavan.GarsavanSdk
import com.garsavan.ads.GarsavanAdError
import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanAdInternal
import com.garsavan.ads.internal.adapter.LoadEvent
import com.garsavan.ads.internal.adapter.applovin.FullscreenAdapter
import com.garsavan.ads.internal.model.ApplovinAdUnit
import com.garsavan.ads.internal.repository.trackSequentialCall
import com.garsavan.ads.toGarsavanAd
import com.garsavan.internal.initialization.InitializationResponse
import com.garsavan.internal.repository.ConfigRepository
import com.garsavan.internal.repository.EventRepository
import com.garsavan.internal.service.UniqueIdGenerator
import com.garsavan.internal.util.GarsavanLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.time.Duration.Companion.minutes

internal class AdLoader(
    private val scope: CoroutineScope,
    private val configRepository: ConfigRepository,
    private val eventRepository: EventRepository,
    private val fullscreenAdapter: FullscreenAdapter,
    private val adFormatType: GarsavanAdFormatType,
    private val uniqueIdGenerator: UniqueIdGenerator,
) {
    /**
     * Volatile because init stores the job and loadGarsavan may read it from another thread.
     */
    @Volatile
    private var fetchAdUnitIdsJob: Job? = null

    /**
     * Stays null when the fetch fails, because only onSuccess assigns it, and that sends
     * loadGarsavan to the fallback ad unit.
     */
    @VisibleForTesting
    var requestIdWithAdUnitIds: Pair<String, List<ApplovinAdUnit>>? = null
        private set

    /**
     * Filled only in sequential mode, with every fetched unit except the last; for units [a, b, c]
     * it holds [a, b]. The public getter returns a copy, so callers cannot change the backing
     * list.
     */
    private val _sequentialLoadingB2BAdUnits = mutableListOf<String>()
    val sequentialLoadingB2BAdUnits: List<String> get() = _sequentialLoadingB2BAdUnits.toList()

    /**
     * Returns as soon as the coroutine is launched; the job is stored so that a later loadGarsavan
     * can join it instead of reading a half-finished result.
     */
    fun init(response: InitializationResponse): Job {
        val job = scope.launch {
            // A fresh request id is made for each fetch and kept with the units, so that later
            // load events can be tied back to this fetch.
            val requestId = uniqueIdGenerator()
            configRepository.fetchAdUnitIds(adFormatType, requestId)
                .onSuccess { adUnitIds ->
                    GarsavanLogger.info(
                        TAG,
                        "AdUnitIds to be used for fetching $adFormatType $adUnitIds with requestId $requestId"
                    )
                    requestIdWithAdUnitIds = requestId to adUnitIds

                    // Uses the response passed to init, while loadAd rereads the mode from
                    // configRepository when it loads.
                    if (!response.isParallelLoading && adUnitIds.size > 1) {
                        adUnitIds.dropLast(1).forEach { adUnitId ->
                            _sequentialLoadingB2BAdUnits.add(adUnitId.adUnitId)
                        }
                    }
                }
        }
        fetchAdUnitIdsJob = job
        return job
    }

    suspend fun loadGarsavan(
        placementFormat: GarsavanAdFormatType,
        fallbackAdUnitId: String,
    ): LoadEvent {
        // Throws IllegalStateException with this message when init has not set the job yet.
        val job = checkNotNull(fetchAdUnitIdsJob) { "`AdLoader.init()` was not called" }
        // If the job has already finished, no join is needed and loading starts at once.
        if (job.isActive) {
            GarsavanLogger.info(TAG, "AdUnitIds for $adFormatType are still being fetched, waiting...")
            job.join()
        }

        // When the pair is null, the publisher's ad unit is used alone, with a new request id and
        // a timeout of HOLDOUT_TIMEOUT in whole seconds (300).
        val (requestId, adUnitIds) = requestIdWithAdUnitIds ?: let {
            GarsavanLogger.info(
                TAG,
                "RequestIdWithAdUnitIds is null, falling back to publisher-provided ad unit ID $adFormatType $fallbackAdUnitId"
            )

            val requestId = uniqueIdGenerator()
            requestId to listOf(
                ApplovinAdUnit(
                    adUnitId = fallbackAdUnitId,
                    timeout = HOLDOUT_TIMEOUT.inWholeSeconds,
                    null,
                    0.0,
                    0.0f,
                )
            )
        }

        return loadAd(
            adUnits = adUnitIds,
            placementFormat = placementFormat,
            requestId = requestId,
            isHoldout = false,
        )
    }

    /**
     * A holdout uses the caller's request id and the loader's own format as the placement format,
     * and it always has exactly one unit.
     */
    suspend fun loadHoldout(adUnitId: String, requestId: String): LoadEvent {
        return loadAd(
            adUnits = listOf(
                ApplovinAdUnit(
                    adUnitId = adUnitId,
                    timeout = HOLDOUT_TIMEOUT.inWholeSeconds,
                    null,
                    0.0,
                    0.0f,
                )
            ),
            isHoldout = true,
            placementFormat = adFormatType,
            requestId = requestId,
        )
    }

    private suspend fun loadAd(
        adUnits: List<ApplovinAdUnit>,
        placementFormat: GarsavanAdFormatType,
        requestId: String,
        isHoldout: Boolean,
    ): LoadEvent {
        // With no stored initialization response, the parallel path is the default.
        val isParallelLoading = configRepository.getInitializationResponse()?.isParallelLoading ?: true

        // Holdouts always take the parallel path, whatever the configured mode.
        val result = if (isParallelLoading || isHoldout)
            fullscreenAdapter.loadAdParallel(
                adFormatType = adFormatType,
                placementFormat = placementFormat,
                adUnits = adUnits,
                requestId = requestId,
                isHoldout = isHoldout,
                trackAdCall = ::trackAdSequentialCall,
            )
        else
            fullscreenAdapter.loadAdSequential(
                adFormatType = adFormatType,
                placementFormat = placementFormat,
                adUnits = adUnits,
                requestId = requestId,
                trackAdCall = ::trackAdSequentialCall,
                createAdInstances = fullscreenAdapter::createAdInstances,
                startLoadingAd = fullscreenAdapter::startLoadingAd,
            ).map { it.first() }

        // A failure becomes NoFill with the exception message, or "Unknown error" if that is null;
        // holdoutId is filled only for holdouts, from the first unit's id.
        return result.fold(
            onSuccess = { LoadEvent.Success(it.toGarsavanAd()) },
            onFailure = { e ->
                LoadEvent.NoFill(
                    GarsavanAdError(
                        message = e.message ?: "Unknown error",
                        holdoutId = if (isHoldout) adUnits.firstOrNull()?.adUnitId else null,
                    )
                )
            },
        )
    }

    /**
     * Reports the outcome of a single ad unit load attempt; a blank or missing
     * fail message counts as success.
     */
    private fun trackAdSequentialCall(
        ad: GarsavanAdInternal,
        placementFormat: GarsavanAdFormatType,
        isHoldout: Boolean,
        loadFailMessage: String?,
    ) {
        // Launched without waiting, so the adapter's callback returns at once while the event is
        // sent in the background.
        scope.launch {
            eventRepository.trackSequentialCall(
                requestId = ad.requestId,
                adLoadId = ad.adLoadId,
                placementTag = ad.placementTag,
                placementFormat = ad.adFormat,
                networkName = ad.networkName,
                networkAdUnitId = ad.adUnitId,
                isSuccess = loadFailMessage.isNullOrBlank(),
                loadFailReason = loadFailMessage,
                revenue = ad.revenue,
                creativeId = ad.creativeId,
                isHoldout = isHoldout,
                garsavanSdkInitialized = GarsavanSdk.isGarsavanInitialized(),
                latencyMillis = ad.latency,
                mediationAdFormat = placementFormat.name,
            )
        }
    }

    companion object {
        private const val TAG = "AdLoader"
        /**
         * Also used for the publisher fallback unit, where it becomes 300 through inWholeSeconds.
         */
        private val HOLDOUT_TIMEOUT = 5.minutes
    }
}
