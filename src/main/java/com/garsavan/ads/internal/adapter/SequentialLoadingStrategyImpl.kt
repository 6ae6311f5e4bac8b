package com.garsavan.ads.internal.adapter

import androidx.annotation.VisibleForTesting

import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanAdInternal
import com.garsavan.ads.internal.model.AdUnit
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
 * Sequential loading strategy implementation.
 *
 * - If 2+ ad units: wait for first (high) ad, fallback to last (low) if it fails
 * - If only 1 ad unit: do NOT autoretry, load normally
 * - Always try to load fallback ad first
 * - Then load high ad and only return it as soon as it is available
 * - If only fallback is ready: return it AND keep trying high in background every 10s
 */
internal class SequentialLoadingStrategyImpl(
    private val scope: CoroutineScope,
) : SequentialLoadingStrategy {

    companion object {
        private const val TAG = "SequentialLoadingStrategy"
        private const val MAX_RETRY_COUNT = 4
        private val RETRY_DELAY = 10.seconds
        private val HIGH_AD_TIMEOUT = 30.seconds
        private val FALLBACK_AD_TIMEOUT = 120.seconds
    }

    /**
     * highAdRetryJob is written by load calls and read from the isAdShowingFlow collector, so it
     * is marked volatile.
     */
    @VisibleForTesting
    @Volatile
    internal var highAdRetryJob: Job? = null

    /**
     * Every true emission of isAdShowingFlow cancels the background retry. Only a later
     * loadAdSequential call starts a new one.
     */
    init {
        FullscreenAdapter.isAdShowingFlow
            .filter { it }
            .onEach {
                GarsavanLogger.info(TAG, "Ad is being shown, cancelling high ad retry job if active")
                cancelHighAdRetryJob()
            }
            .launchIn(scope)
    }

    override suspend fun loadAdSequential(
        adFormatType: GarsavanAdFormatType,
        placementFormat: GarsavanAdFormatType,
        adUnits: List<AdUnit>,
        requestId: String,
        trackAdSequentialCall: (GarsavanAdInternal?, GarsavanAdFormatType, Boolean, String) -> Unit,
        adInstanceOperations: AdInstanceOperations,
    ): Result<GarsavanAdInternal> {
        // Cancel any existing high ad retry job and WAIT for it to finish cleanup
        cancelHighAdRetryJob()?.join()

        // The last unit always gets the 120s fallback timeout and every earlier unit gets 30s, so
        // three units become [30, 30, 120]. A single unit counts as the last one and gets 120s.
        val adUnitsWithTimeoutStrategy = adUnits.mapIndexed { index, unit ->
            unit.copy(timeoutSecs = if (index == adUnits.lastIndex) FALLBACK_AD_TIMEOUT.inWholeSeconds else HIGH_AD_TIMEOUT.inWholeSeconds)
        }

        // Track the high ad unit ID for completion logic (first element is the high ad unit)
        val highAdUnitId = if (adUnitsWithTimeoutStrategy.size >= 2) adUnitsWithTimeoutStrategy.first().adUnitId else null

        GarsavanLogger.info(
            TAG,
            "Starting sequential load for $adFormatType from placement $placementFormat with ${adUnitsWithTimeoutStrategy.size} ad units",
        )
        adUnitsWithTimeoutStrategy.forEachIndexed { index, unit ->
            GarsavanLogger.info(TAG, "  Ad unit[$index]: ${unit.adUnitId} (timeout: ${unit.timeoutSecs}s)")
        }

        return loadAdSequentialInternal(
            adFormatType = adFormatType,
            placementFormat = placementFormat,
            adUnits = adUnitsWithTimeoutStrategy,
            highAdUnitId = highAdUnitId,
            requestId = requestId,
            trackAdSequentialCall = trackAdSequentialCall,
            adInstanceOperations = adInstanceOperations,
        )
    }

    private suspend fun loadAdSequentialInternal(
        adFormatType: GarsavanAdFormatType,
        placementFormat: GarsavanAdFormatType,
        adUnits: List<AdUnit>,
        highAdUnitId: String?,
        requestId: String,
        trackAdSequentialCall: (GarsavanAdInternal?, GarsavanAdFormatType, Boolean, String) -> Unit,
        adInstanceOperations: AdInstanceOperations,
    ): Result<GarsavanAdInternal> {
        val loadResult = loadAd(
            adFormatType = adFormatType,
            placementFormat = placementFormat,
            adUnits = adUnits,
            requestId = requestId,
            trackAdSequentialCall = trackAdSequentialCall,
            adInstanceOperations = adInstanceOperations,
        )

        return loadResult.fold(
            onSuccess = { ad ->
                GarsavanLogger.info(
                    TAG,
                    "Sequential load for $adFormatType from placement $placementFormat completed: ${ad.adUnitId} (CPM: ${ad.revenue?.times(1000)})",
                )

                // If high ad already loaded, return it immediately
                if (ad.adUnitId == highAdUnitId) {
                    GarsavanLogger.info(TAG, "High ad loaded: ${ad.adUnitId} - returning it immediately")
                    return Result.success(ad)
                }

                // Fallback loaded, keep trying high in background and return the fallback for now
                GarsavanLogger.info(TAG, "Only fallback ad loaded: ${ad.adUnitId}")

                if (highAdUnitId != null) {
                    GarsavanLogger.info(TAG, "Starting background retry for high ad unit: $highAdUnitId")

                    // Any earlier retry job was cancelled and joined at the start of
                    // loadAdSequential, so this assignment never leaves two retry loops running.
                    highAdRetryJob = scope.launch {
                        loadHighAdWithRetry(
                            adFormatType = adFormatType,
                            placementFormat = placementFormat,
                            adUnits = adUnits,
                            requestId = requestId,
                            trackAdSequentialCall = trackAdSequentialCall,
                            adInstanceOperations = adInstanceOperations,
                        )
                    }
                }

                Result.success(ad)
            },
            onFailure = { error ->
                GarsavanLogger.warn(TAG, "Sequential load for $adFormatType from placement $placementFormat failed completely: ${error.message}")
                Result.failure(error)
            },
        )
    }

    /**
     * The job is returned only while it is active, so callers join only a job that is actually
     * being cancelled. A finished job yields null.
     */
    private fun cancelHighAdRetryJob(): Job? {
        // Cancel any existing high ad retry job
        val job = highAdRetryJob
        if (job?.isActive == true) {
            GarsavanLogger.info(TAG, "Cancelling existing high ad retry job for new load request")
            job.cancel()
            return job
        }
        return null
    }

    private suspend fun loadAd(
        adFormatType: GarsavanAdFormatType,
        placementFormat: GarsavanAdFormatType,
        adUnits: List<AdUnit>,
        requestId: String,
        trackAdSequentialCall: (GarsavanAdInternal?, GarsavanAdFormatType, Boolean, String) -> Unit,
        adInstanceOperations: AdInstanceOperations,
        awaitHighAd: Boolean = false,
    ): Result<GarsavanAdInternal> {
        // A null instance list fails the load immediately with noAdAvailableException.
        val adInstances = adInstanceOperations.createOrGetAdInstance(
            adUnits = adUnits,
            adFormatType = adFormatType,
            placementFormat = placementFormat,
            loadingStrategy = "sequential",
        )
            ?: return Result.failure(FullscreenAdapter.noAdAvailableException)

        // last() needs createOrGetAdInstance to return a non-empty list.
        val fallbackAd = adInstances.last()
        // A high ad exists only with two or more instances. With one instance, first and last are
        // the same ad, so it must not be loaded twice.
        val highAd = adInstances.getOrNull(0).takeIf { adInstances.size >= 2 }

        // The fallback load suspends until it finishes, so the high ad load only starts after the
        // fallback has either loaded or failed.
        val fallbackLoadResult = loadAdIfNeeded(
            ad = fallbackAd,
            adFormatType = adFormatType,
            placementFormat = placementFormat,
            requestId = requestId,
            trackAdSequentialCall = trackAdSequentialCall,
            adInstanceOperations = adInstanceOperations,
        )

        // launch the high ad load in background only if present and not already loaded
        val highAdLoadJob = highAd?.let {
            if (!it.isReady) {
                startBackgroundLoad(
                    ad = it,
                    adFormatType = adFormatType,
                    placementFormat = placementFormat,
                    requestId = requestId,
                    trackAdSequentialCall = trackAdSequentialCall,
                    adInstanceOperations = adInstanceOperations,
                )
            } else {
                null
            }
        }

        // if fallback load failed, or a retry waits for the high ad, wait for high load to finish
        // before deciding what to return
        if ((fallbackLoadResult == null || awaitHighAd) && highAdLoadJob != null) {
            GarsavanLogger.info(TAG, "Fallback ad load failed or retrying, awaiting for high ad unit to finish")
            highAdLoadJob.join()
        }

        // prefer high ad if available, otherwise fallback
        val result = when {
            // A ready high ad wins even when the fallback also loaded.
            highAd?.isReady == true -> {
                GarsavanLogger.info(TAG, "Returning high ad: ${highAd.adUnitId}")
                highAd
            }
            fallbackLoadResult != null -> {
                GarsavanLogger.info(TAG, "Returning fallback ad: ${fallbackLoadResult.adUnitId}")
                fallbackLoadResult
            }
            else -> null
        }

        return if (result != null) {
            Result.success(result)
        } else {
            GarsavanLogger.warn(TAG, "No ads loaded. Tried to load ${adInstances.size} but all failed")
            // The failure message comes only from the fallback ad's loadErrorMsg, even when the
            // high ad also failed.
            Result.failure(Exception(fallbackAd.loadErrorMsg))
        }
    }

    private suspend fun loadAdIfNeeded(
        ad: FullscreenAd,
        adFormatType: GarsavanAdFormatType,
        placementFormat: GarsavanAdFormatType,
        requestId: String,
        trackAdSequentialCall: (GarsavanAdInternal?, GarsavanAdFormatType, Boolean, String) -> Unit,
        adInstanceOperations: AdInstanceOperations,
    ): FullscreenAd? {
        if (ad.isReady) {
            GarsavanLogger.info(TAG, "Ad already ready: ${ad.adUnitId}")
            return ad
        }

        GarsavanLogger.info(TAG, "Starting blocking load for ad: ${ad.adUnitId}")
        return adInstanceOperations.startLoadingAd(
            adFormatType = adFormatType,
            placementFormatType = placementFormat,
            ad = ad,
            isHoldout = false,
            requestId = requestId,
            trackAdSequentialCall = trackAdSequentialCall,
        )
    }

    /**
     * The returned job is joined only when the fallback failed or on a retry. Its load result is
     * discarded, and readiness is read afterwards through isReady.
     */
    private fun startBackgroundLoad(
        ad: FullscreenAd,
        adFormatType: GarsavanAdFormatType,
        placementFormat: GarsavanAdFormatType,
        requestId: String,
        trackAdSequentialCall: (GarsavanAdInternal?, GarsavanAdFormatType, Boolean, String) -> Unit,
        adInstanceOperations: AdInstanceOperations,
    ): Job {
        // Start background load for high ad unit immediately
        return scope.launch {
            GarsavanLogger.info(TAG, "Starting background load for high ad: ${ad.adUnitId}")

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

    private suspend fun loadHighAdWithRetry(
        adFormatType: GarsavanAdFormatType,
        placementFormat: GarsavanAdFormatType,
        adUnits: List<AdUnit>,
        requestId: String,
        trackAdSequentialCall: (GarsavanAdInternal?, GarsavanAdFormatType, Boolean, String) -> Unit,
        adInstanceOperations: AdInstanceOperations,
    ) {
        // This makes up to 4 attempts, each preceded by a 10s delay. Each attempt reruns loadAd on
        // the whole set, so a ready fallback is reused instead of reloaded, and waits for its high
        // ad load. An attempt can also block on a fresh fallback load of up to 120s.
        repeat(MAX_RETRY_COUNT) { attempt ->
            GarsavanLogger.info(TAG, "High ad retry attempt ${attempt + 1}/$MAX_RETRY_COUNT - waiting ${RETRY_DELAY.inWholeSeconds}s...")
            delay(RETRY_DELAY)

            // Try to load the entire ad unit set again
            val result = loadAd(
                adFormatType = adFormatType,
                placementFormat = placementFormat,
                adUnits = adUnits,
                requestId = requestId,
                trackAdSequentialCall = trackAdSequentialCall,
                adInstanceOperations = adInstanceOperations,
                awaitHighAd = true,
            )

            // adUnits has at least two entries here, because the retry only starts when
            // highAdUnitId is non-null.
            val highAdUnitId = adUnits.first().adUnitId
            // A success that returns the fallback does not count, so the loop continues.
            val isHighAdLoaded = result.getOrNull()?.adUnitId == highAdUnitId

            if (isHighAdLoaded) {
                GarsavanLogger.info(TAG, "High ad unit $highAdUnitId loaded successfully on retry ${attempt + 1}")
                return
            }

            GarsavanLogger.info(TAG, "High ad unit $highAdUnitId failed on retry ${attempt + 1}")
        }

    }
}
