package com.garsavan.ads.internal.adapter.applovin

import androidx.annotation.VisibleForTesting
import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanAdInternal
import com.garsavan.ads.internal.model.ApplovinAdUnit
import com.garsavan.internal.util.GarsavanLogger
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

/**
 * Sequential Fullscreen Adapter Implementation
 *
 * Loads up to two ad units:
 * 1. High ad unit (higher eCPM, first in list) - loaded in the background with shorter timeout
 * 2. Fallback ad unit (lower eCPM, last in list) - loaded first (blocking) with longer timeout
 *
 * Timeout strategy:
 * - High ad unit: 30 seconds
 * - Fallback ad unit: 120 seconds
 *
 * If both succeed, returns both.
 * If only fallback loads:
 * - Returns the fallback ad immediately
 * - Starts background retry for high ad unit (max 4 attempts, 10s interval)
 *
 * NOTE: Only one background retry job runs at a time per adapter. When a new load request arrives
 * while a previous retry job is active, the old job is cancelled before starting the new load.
 * The retry job is also cancelled when an ad starts being shown.
 */
internal class SequentialFullscreenAdapterImpl(
    private val scope: CoroutineScope
) : SequentialFullscreenAdapter {

    companion object {
        private const val TAG = "SequentialFullscreenAdapter"

        /**
         * Number of retry attempts after the initial sequential load, not counting that load.
         */
        private const val MAX_RETRY_COUNT = 4
        private val RETRY_DELAY = 10.seconds

        /**
         * Stored on the ad unit as whole seconds (30) for every unit except the last.
         */
        private val HIGH_AD_TIMEOUT = 30.seconds
        /**
         * Stored as whole seconds (120) on the last unit only.
         */
        private val FALLBACK_AD_TIMEOUT = 120.seconds
    }

    /**
     * Background job for retrying failed high ad unit load.
     * Only ONE job runs at a time - new load requests cancel any existing retry job.
     */
    @VisibleForTesting
    @Volatile
    internal var highAdRetryJob: Job? = null

    /**
     * The collector runs for the life of scope. Every true emission cancels the retry job, and the
     * returned job is ignored because nothing here waits on it.
     */
    init {
        // Automatically cancel retry job when an ad is being shown
        FullscreenAdapter.isAdShowingFlow
            .filter { it }
            .onEach {
                GarsavanLogger.info(
                    TAG,
                    "Ad is being shown, cancelling high ad retry job if active"
                )
                // Cancels only. The loop in loadHighAdWithRetry stops at its next suspension
                // point.
                cancelHighAdRetryJob()
            }.launchIn(scope)
    }

    override suspend fun loadAdSequential(
        adFormatType: GarsavanAdFormatType,
        placementFormat: GarsavanAdFormatType,
        adUnits: List<ApplovinAdUnit>,
        requestId: String,
        trackAdSequentialCall: (
            adInternal: GarsavanAdInternal,
            placementFormat: GarsavanAdFormatType,
            isHoldout: Boolean,
            error: String?
        ) -> Unit,
        createAdInstances: (
            List<ApplovinAdUnit>,
            GarsavanAdFormatType,
            GarsavanAdFormatType,
            String
        ) -> List<ApplovinAd>?,
        startLoadingAd: suspend (
            adFormatType: GarsavanAdFormatType,
            placementFormat: GarsavanAdFormatType,
            ad: ApplovinAd,
            isHoldout: Boolean,
            requestId: String?,
            trackAdSequentialCall: (
                adInternal: GarsavanAdInternal,
                placementFormat: GarsavanAdFormatType,
                isHoldout: Boolean,
                error: String?
            ) -> Unit
        ) -> ApplovinAd?
    ): Result<List<GarsavanAdInternal>> {
        // Cancel any existing retry job and wait for it - only ONE high ad retry job should run per adapter
        cancelHighAdRetryJob()?.join()

        // Apply timeout strategy: last ad (fallback) gets long timeout, all others (high) get short timeout
        val adUnits = adUnits.mapIndexed { index, adUnit ->
            val timeout = if (index == adUnits.lastIndex) {
                // Last ad unit (fallback): long timeout
                FALLBACK_AD_TIMEOUT.inWholeSeconds
            } else {
                // First ad unit (high ad): short timeout, retry if fails
                HIGH_AD_TIMEOUT.inWholeSeconds
            }
            // Example with three units: indices 0 and 1 get 30, index 2 gets 120. A single unit is
            // its own last index, so it always gets the 120s fallback timeout.
            adUnit.copy(timeoutSecs = timeout)
        }

        // Keep reference to high ad unit ID (first in list)
        val highAdUnitId = if (adUnits.size >= 2) adUnits.first().adUnitId else null

        // Logged after the timeout copy, so the counts and timeouts shown are the ones actually
        // used.
        GarsavanLogger.info(
            TAG,
            "Starting sequential load for $adFormatType from placement $placementFormat " +
                "with ${adUnits.size} ad units"
        )
        adUnits.forEachIndexed { index, adUnit ->
            GarsavanLogger.info(
                TAG,
                "  Ad unit[$index]: ${adUnit.adUnitId} (timeout: ${adUnit.timeoutSecs}s)"
            )
        }

        // At this point adUnits already holds the copies carrying the assigned timeouts, not the
        // caller's originals.
        return loadAdSequentialInternal(
            adFormatType = adFormatType,
            placementFormat = placementFormat,
            adUnits = adUnits,
            highAdUnitId = highAdUnitId,
            requestId = requestId,
            trackAdSequentialCall = trackAdSequentialCall,
            createAdInstances = createAdInstances,
            startLoadingAd = startLoadingAd
        )
    }

    private suspend fun loadAdSequentialInternal(
        adFormatType: GarsavanAdFormatType,
        placementFormat: GarsavanAdFormatType,
        adUnits: List<ApplovinAdUnit>,
        highAdUnitId: String?,
        requestId: String,
        trackAdSequentialCall: (
            adInternal: GarsavanAdInternal,
            placementFormat: GarsavanAdFormatType,
            isHoldout: Boolean,
            error: String?
        ) -> Unit,
        createAdInstances: (
            List<ApplovinAdUnit>,
            GarsavanAdFormatType,
            GarsavanAdFormatType,
            String
        ) -> List<ApplovinAd>?,
        startLoadingAd: suspend (
            adFormatType: GarsavanAdFormatType,
            placementFormat: GarsavanAdFormatType,
            ad: ApplovinAd,
            isHoldout: Boolean,
            requestId: String?,
            trackAdSequentialCall: (
                adInternal: GarsavanAdInternal,
                placementFormat: GarsavanAdFormatType,
                isHoldout: Boolean,
                error: String?
            ) -> Unit
        ) -> ApplovinAd?
    ): Result<List<GarsavanAdInternal>> {
        // The retry loop calls loadAdSequentialCore directly, not this wrapper, so retries never
        // log a summary here and never start further retry jobs.
        return loadAdSequentialCore(
            adFormatType = adFormatType,
            placementFormat = placementFormat,
            adUnits = adUnits,
            requestId = requestId,
            trackAdSequentialCall = trackAdSequentialCall,
            createAdInstances = createAdInstances,
            startLoadingAd = startLoadingAd
        ).also { result ->
            result.fold(
                onSuccess = { loadedAds ->
                    GarsavanLogger.info(
                        TAG,
                        "Sequential load for $adFormatType from placement $placementFormat " +
                            "completed with ${loadedAds.size} ads loaded:"
                    )
                    loadedAds.forEach { ad ->
                        GarsavanLogger.info(TAG, "  Loaded: ${ad.adUnitId} (CPM: ${ad.revenue?.times(1000)})")
                    }
                    if (loadedAds.size >= 2) {
                        // buildList adds the high ad before the fallback, so first() is the high
                        // ad whenever both are present.
                        GarsavanLogger.info(TAG, "Both ads loaded! Returning high CPM ad: ${loadedAds.first().adUnitId}")
                    } else if (loadedAds.firstOrNull { it.adUnitId == highAdUnitId } != null) {
                        // This branch is reached only with a single loaded ad whose ID matches
                        // highAdUnitId. With one ad unit, highAdUnitId is null and this branch
                        // cannot match.
                        GarsavanLogger.info(TAG, "Only high ad loaded: ${loadedAds.first().adUnitId} - returning it immediately")
                    } else {
                        // A success result is never empty, so first() here is the fallback ad.
                        GarsavanLogger.info(TAG, "Only fallback ad loaded: ${loadedAds.first().adUnitId}")
                        // Start background retry for high ad unit if available
                        if (highAdUnitId != null) {
                            GarsavanLogger.info(
                                TAG,
                                "Starting background retry for high ad unit: $highAdUnitId"
                            )
                            // Assigned without cancelling a previous job. loadAdSequential has
                            // already cancelled and joined any active one before this call. The
                            // job is not awaited, so the fallback-only result returns while
                            // retries continue.
                            highAdRetryJob = scope.launch {
                                loadHighAdWithRetry(
                                    adFormatType = adFormatType,
                                    placementFormat = placementFormat,
                                    adUnits = adUnits,
                                    requestId = requestId,
                                    trackAdSequentialCall = trackAdSequentialCall,
                                    createAdInstances = createAdInstances,
                                    startLoadingAd = startLoadingAd
                                )
                            }
                        }
                    }
                },
                onFailure = {
                    GarsavanLogger.warn(
                        TAG,
                        "Sequential load for $adFormatType from placement $placementFormat " +
                            "failed completely: ${it.message}"
                    )
                }
            )
        }
    }

    /**
     * Cancels the background retry job for high ad unit if active.
     * Used to ensure only one retry process per adapter at a time.
     *
     * @return The Job that was cancelled, or null if no active job
     */
    private fun cancelHighAdRetryJob(): Job? {
        // Returns a job only when it was still active and is cancelled here. A finished or absent
        // job gives null, so the caller's join is skipped rather than waiting on nothing.
        return highAdRetryJob?.let { existingJob ->
            if (existingJob.isActive) {
                GarsavanLogger.info(
                    TAG,
                    "Cancelling existing high ad retry job for new load request"
                )
                // Cancellation is cooperative. The job stops at its next suspension point, which
                // is why loadAdSequential joins the returned job before starting a new load.
                existingJob.cancel()
                existingJob
            } else {
                null
            }
        }
    }

    /**
     * Core loading logic - loads fallback ad first, then starts high ad loading in background.
     *
     * Strategy:
     * 1. Load fallback ad first (blocking)
     * 2. If high ad is already ready, return both immediately
     * 3. Otherwise, load high ad in background; only wait for it if the fallback load failed
     */
    private suspend fun loadAdSequentialCore(
        adFormatType: GarsavanAdFormatType,
        placementFormat: GarsavanAdFormatType,
        adUnits: List<ApplovinAdUnit>,
        requestId: String,
        trackAdSequentialCall: (
            adInternal: GarsavanAdInternal,
            placementFormat: GarsavanAdFormatType,
            isHoldout: Boolean,
            error: String?
        ) -> Unit,
        createAdInstances: (
            List<ApplovinAdUnit>,
            GarsavanAdFormatType, GarsavanAdFormatType, String
        ) -> List<ApplovinAd>?,
        startLoadingAd: suspend (
            adFormatType: GarsavanAdFormatType,
            placementFormat: GarsavanAdFormatType,
            ad: ApplovinAd,
            isHoldout: Boolean,
            requestId: String?,
            trackAdSequentialCall: (
                adInternal: GarsavanAdInternal,
                placementFormat: GarsavanAdFormatType,
                isHoldout: Boolean,
                error: String?
            ) -> Unit
        ) -> ApplovinAd?
    ): Result<List<GarsavanAdInternal>> {
        // A null from createAdInstances ends the load with noAdAvailableException before any ad is
        // loaded or any background job starts.
        val adInstances = createAdInstances(
            adUnits,
            adFormatType,
            placementFormat,
            "sequential"
        ) ?: return Result.failure(FullscreenAdapter.noAdAvailableException)

        // first = high ad, last = fallback ad
        val fallbackAd = adInstances.last()
        // With a single instance, first and last are the same object, so highAd stays null and
        // that ad is loaded once, as the fallback, not twice.
        val highAd = adInstances.getOrNull(0).takeIf { adInstances.size >= 2 }

        // Step 1: Load fallback ad
        // Note: timeouts are already set correctly by loadAdSequential (short for first/high, long for last/fallback)
        val fallbackResult = loadAdIfNeeded(
            ad = fallbackAd,
            adFormatType = adFormatType,
            placementFormat = placementFormat,
            requestId = requestId,
            trackAdSequentialCall = trackAdSequentialCall,
            startLoadingAd = startLoadingAd
        )

        // Step 2: Start background load for high ad (don't block)
        val highAdJob = if (highAd != null && !highAd.isReady) {
            // Launched in scope rather than as a child of the caller. Its lifetime follows scope,
            // not this suspend call.
            startBackgroundLoad(
                ad = highAd,
                adFormatType = adFormatType,
                placementFormat = placementFormat,
                requestId = requestId,
                trackAdSequentialCall = trackAdSequentialCall,
                startLoadingAd = startLoadingAd
            )
        } else {
            null
        }

        // Waits for the high ad only when there is nothing else to return. If the fallback loaded,
        // this returns at once and the high load keeps running in scope, unjoined.
        if (fallbackResult == null && highAdJob != null) {
            GarsavanLogger.info(TAG, "Fallback ad load failed, awaiting for high ad unit to finish")
            highAdJob.join()
        }

        // Step 3: Return whichever ads are loaded
        val loadedAds = buildList {
            // Read after the optional join. When the fallback succeeded there was no join, so the
            // high ad is included only if it was already ready or finished before this check.
            if (highAd != null && highAd.isReady) {
                GarsavanLogger.info(TAG, "Adding high ad to results: ${highAd.adUnitId}")
                add(highAd)
            }

            if (fallbackResult != null) {
                GarsavanLogger.info(TAG, "Adding fallback ad to results: ${fallbackResult.adUnitId}")
                add(fallbackResult)
            }
        }
        return if (loadedAds.isNotEmpty()) {
            Result.success(loadedAds)
        } else {
            GarsavanLogger.warn(
                TAG,
                "No ads loaded. Tried to load ${adInstances.size} but all failed"
            )
            // The failure carries the fallback ad's load error message, even when the high ad also
            // failed.
            return Result.failure(Exception(fallbackAd.loadErrorMsg))
        }
    }

    /**
     * Loads the ad (suspending until done) if not already ready, otherwise returns existing instance.
     */
    private suspend fun loadAdIfNeeded(
        ad: ApplovinAd,
        adFormatType: GarsavanAdFormatType,
        placementFormat: GarsavanAdFormatType,
        requestId: String,
        trackAdSequentialCall: (
            adInternal: GarsavanAdInternal,
            placementFormat: GarsavanAdFormatType,
            isHoldout: Boolean,
            error: String?
        ) -> Unit,
        startLoadingAd: suspend (
            adFormatType: GarsavanAdFormatType,
            placementFormat: GarsavanAdFormatType,
            ad: ApplovinAd,
            isHoldout: Boolean,
            requestId: String?,
            trackAdSequentialCall: (
                adInternal: GarsavanAdInternal,
                placementFormat: GarsavanAdFormatType,
                isHoldout: Boolean,
                error: String?
            ) -> Unit
        ) -> ApplovinAd?
    ): ApplovinAd? {
        // An instance that is already ready is reused without a new load. isHoldout is always
        // false on this path.
        return if (ad.isReady) {
            GarsavanLogger.info(TAG, "Ad already ready: ${ad.adUnitId}")
            ad
        } else {
            GarsavanLogger.info(TAG, "Starting blocking load for ad: ${ad.adUnitId}")
            startLoadingAd(adFormatType, placementFormat, ad, false, requestId, trackAdSequentialCall)
        }
    }

    /**
     * Starts loading the ad in the background without blocking.
     */
    private fun startBackgroundLoad(
        ad: ApplovinAd,
        adFormatType: GarsavanAdFormatType,
        placementFormat: GarsavanAdFormatType,
        requestId: String,
        trackAdSequentialCall: (
            adInternal: GarsavanAdInternal,
            placementFormat: GarsavanAdFormatType,
            isHoldout: Boolean,
            error: String?
        ) -> Unit,
        startLoadingAd: suspend (
            adFormatType: GarsavanAdFormatType,
            placementFormat: GarsavanAdFormatType,
            ad: ApplovinAd,
            isHoldout: Boolean,
            requestId: String?,
            trackAdSequentialCall: (
                adInternal: GarsavanAdInternal,
                placementFormat: GarsavanAdFormatType,
                isHoldout: Boolean,
                error: String?
            ) -> Unit
        ) -> ApplovinAd?
    ): Job = scope.launch {
        GarsavanLogger.info(TAG, "Starting background load for high ad: ${ad.adUnitId}")
        // The returned ad is discarded. Callers learn the outcome only through highAd.isReady
        // after this job runs.
        startLoadingAd(adFormatType, placementFormat, ad, false, requestId, trackAdSequentialCall)
    }

    /**
     * Attempts to load high ad unit with retries.
     * Calls loadAdSequentialCore to get a complete result (may include multiple ads).
     * Only stops retrying when the high ad (first ad unit) is successfully loaded.
     * Gives up after [MAX_RETRY_COUNT] attempts, waiting [RETRY_DELAY] before each.
     */
    private suspend fun loadHighAdWithRetry(
        adFormatType: GarsavanAdFormatType,
        placementFormat: GarsavanAdFormatType,
        adUnits: List<ApplovinAdUnit>,
        requestId: String,
        trackAdSequentialCall: (
            adInternal: GarsavanAdInternal,
            placementFormat: GarsavanAdFormatType,
            isHoldout: Boolean,
            error: String?
        ) -> Unit,
        createAdInstances: (
            List<ApplovinAdUnit>,
            GarsavanAdFormatType,
            GarsavanAdFormatType,
            String
        ) -> List<ApplovinAd>?,
        startLoadingAd: suspend (
            adFormatType: GarsavanAdFormatType,
            placementFormat: GarsavanAdFormatType,
            ad: ApplovinAd,
            isHoldout: Boolean,
            requestId: String?,
            trackAdSequentialCall: (
                adInternal: GarsavanAdInternal,
                placementFormat: GarsavanAdFormatType,
                isHoldout: Boolean,
                error: String?
            ) -> Unit
        ) -> ApplovinAd?
    ) {
        // The high ad unit is always the first one
        val highAdUnitId = adUnits.first().adUnitId
        // Exactly MAX_RETRY_COUNT attempts on top of the initial load. Delays alone add 4 × 10s =
        // 40s before the last attempt begins, not counting load time.
        for (retryCount in 0 until MAX_RETRY_COUNT) {
            GarsavanLogger.info(
                TAG,
                "High ad retry attempt ${retryCount + 1}/$MAX_RETRY_COUNT - waiting ${RETRY_DELAY.inWholeSeconds}s..."
            )

            // The delay comes before every attempt, including the first, so retrying begins about
            // 10s after the fallback result was returned. It is also where a cancel from a show or
            // a new request usually lands.
            delay(RETRY_DELAY)

            // Retry the full sequential load flow to get a complete result
            val result = loadAdSequentialCore(
                adFormatType = adFormatType,
                placementFormat = placementFormat,
                adUnits = adUnits,
                requestId = requestId,
                trackAdSequentialCall = trackAdSequentialCall,
                createAdInstances = createAdInstances,
                startLoadingAd = startLoadingAd
            )

            // Check if high ad unit is among the loaded ads
            val highAdLoaded = result.getOrNull()?.any { it.adUnitId == highAdUnitId } ?: false

            // Success means the high ad unit's ID appears in the result. A result holding only the
            // fallback counts as a failed attempt and the loop continues.
            if (highAdLoaded) {
                GarsavanLogger.info(
                    TAG,
                    "High ad unit $highAdUnitId loaded successfully on retry ${retryCount + 1}"
                )
                return
            }

            GarsavanLogger.info(
                TAG,
                "High ad unit $highAdUnitId failed on retry ${retryCount + 1}"
            )
        }
    }
}
