package com.garsavan.ads.internal.adapter

import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanAdInternal
import com.garsavan.ads.internal.model.AdUnit
import com.garsavan.ads.internal.model.Strategy
import com.garsavan.ads.internal.service.BackoffManager
import com.garsavan.ads.internal.service.CooldownTracker
import com.garsavan.internal.network.ConnectivityMonitor
import com.garsavan.internal.repository.ConfigRepository
import com.garsavan.internal.util.GarsavanLogger
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.resume
import kotlinx.coroutines.*
import kotlinx.coroutines.flow.*

/**
 * The continuous-loading disposition: keeps a loaded ad parked until it is shown,
 * and restarts the cycle when the mediation SDK invalidates the parked ad.
 */
internal class ContinuousLoadingStrategy(
    private val scope: CoroutineScope,
    private val adInstanceManager: AdInstanceManager,
    private val configRepository: ConfigRepository,
    private val connectivityMonitor: ConnectivityMonitor,
) : FullscreenAdStrategy() {
    companion object {
        private const val TAG = "ContinuousLoadingStrategy"

        // A non-null override floor replaces bidFloor in these two; ties keep their input order,
        // and an empty list elects null.

        /** Orders ad units by ascending effective bid floor and picks the lowest one. */
        fun electFallback(adUnits: List<AdUnit>): AdUnit? =
            adUnits.sortedBy { it.overrideBidFloor ?: it.bidFloor }.firstOrNull()

        /** Orders ad units by descending effective bid floor. */
        fun partitionAdUnits(adUnits: List<AdUnit>): List<AdUnit> =
            adUnits.sortedByDescending { it.overrideBidFloor ?: it.bidFloor }

        /**
         * Splits [adUnits] into the elected fallback and the remaining ad units, ordered by
         * descending bid floor for the high CPM waterfall.
         */
        fun partitionAdUnits(
            adUnits: List<AdUnit>,
            publisherAdUnitId: String?,
        ): AdUnitPartition {
            val fallback = electFallback(adUnits, publisherAdUnitId)
            // Removes every unit equal to the elected one; a stable sort keeps list order among
            // equal floors.
            val highCpm =
                adUnits
                    .filter { it != fallback }
                    .sortedByDescending { it.bidFloor }
            // The elected fallback is always marked as a fallback, whatever its declared flag.
            return AdUnitPartition(
                fallback = fallback?.copy(isFallback = true),
                highCpm = highCpm,
            )
        }

        /**
         * Picks the fallback ad unit: the lowest-floor unit flagged as fallback, otherwise the
         * lowest-floor unit. With no ad units, the publisher ad unit id (if any) becomes a
         * client-only fallback entry.
         */
        fun electFallback(
            adUnits: List<AdUnit>,
            publisherAdUnitId: String?,
        ): AdUnit? {
            if (adUnits.isEmpty()) {
                // With no strategy ad units the high CPM list is empty, so only the fallback loop
                // loads, using the publisher id.
                return publisherAdUnitId?.let { AdUnit(adUnitId = it, isFallback = true) }
            }
            val ordered = adUnits.sortedBy { it.bidFloor }
            // Floors 2.0, 0.5 and 1.0 with none flagged elect 0.5; if 1.0 is flagged it is elected
            // instead.
            return ordered.firstOrNull { it.isFallback } ?: ordered.first()
        }

        internal data class AdUnitPartition(
            val fallback: AdUnit?,
            val highCpm: List<AdUnit>,
        )
    }

    private class FormatState(
        val adLoadIdRef: AtomicReference<String>,
        val fallbackJob: Job,
        val highCpmJob: Job,
    ) {
        // Set while a loop waits for its loaded ad to be shown; resumed by onAdShown.
        val fallbackShowContinuation = AtomicReference<CancellableContinuation<Unit>?>(null)
        val highCpmShowContinuation = AtomicReference<CancellableContinuation<Unit>?>(null)

        @Volatile
        var loadedFallbackAd: FullscreenAd? = null

        @Volatile
        var loadedHighCpmAd: FullscreenAd? = null
    }

    private val cooldownTracker = CooldownTracker()
    private val formatStates = ConcurrentHashMap<GarsavanAdFormatType, FormatState>()
    private val adLoadedSignals = ConcurrentHashMap<GarsavanAdFormatType, MutableSharedFlow<Unit>>()

    // Publisher-supplied ad unit ids seen on startLoading, used as a fallback when the strategy
    // has no ad units for the format.
    private val publisherAdUnitIds = ConcurrentHashMap<GarsavanAdFormatType, String>()

    // Bumped when the first publisher ad unit id for a format is recorded, so idle loops wake up
    // even without a strategy update.
    private val publisherIdUpdates = MutableStateFlow(0)

    // Sum of both counters, so a bump to either one changes the value idle loops compare against;
    // for example 3 strategy updates plus 1 publisher id gives 4.
    override val wakeupUpdates: Flow<Int> =
        combine(
            configRepository.strategyUpdates,
            publisherIdUpdates,
        ) { strategyUpdates, publisherUpdates -> strategyUpdates + publisherUpdates }

    // Logs once when a loop starts idling, then waits for a wakeup or the next backoff interval.
    inner class IdleBackoff(
        private val backoff: BackoffManager,
    ) {
        /**
         * Not synchronized: each instance belongs to a single loop.
         */
        private var isIdle = false

        suspend fun idle(
            logMessage: String,
            observedWakeupCount: Int,
        ) {
            if (!isIdle) {
                GarsavanLogger.info(TAG, logMessage)
                isIdle = true
            }
            // A timeout returns null; the loop re-reads the strategy either way.
            withTimeoutOrNull(backoff.getNextBackoffMillis()) {
                wakeupUpdates.first { it != observedWakeupCount }
            }
        }

        /**
         * Resets the backoff on leaving idle, so the first load failure afterwards does not
         * inherit the longer idle interval.
         */
        fun exitIdle() {
            if (isIdle) {
                backoff.reset()
                isIdle = false
            }
        }
    }

    override fun startLoading(
        adFormatType: GarsavanAdFormatType,
        publisherAdUnitId: String?,
        trackAdSequentialCall: (GarsavanAdInternal, GarsavanAdFormatType, Boolean, String) -> Unit,
        trackCooldownSkip: (String, String, String) -> Unit,
    ) {
        // State changes happen under the lock; the publisherIdUpdates bump happens after it.
        val normalizedPublisherId = publisherAdUnitId?.takeIf { it.isNotBlank() }
        // Holding the formatStates lock makes the check-and-register atomic, so concurrent calls
        // start at most one pair of loops per format.
        val newPublisherIdToEmit =
            synchronized(formatStates) {
                val priorPublisherId = publisherAdUnitIds[adFormatType]
                if (normalizedPublisherId != null) publisherAdUnitIds[adFormatType] = normalizedPublisherId
                // Only the first non-blank id for a format wakes idle loops; a later, different id
                // replaces the stored one without a wakeup and is picked up on the next cycle.
                val isNewPublisherId = priorPublisherId == null && normalizedPublisherId != null
                if (formatStates.containsKey(adFormatType)) {
                    GarsavanLogger.info(TAG, "Loading already started for $adFormatType, skipping")
                } else {
                    GarsavanLogger.info(TAG, "Starting continuous loading for $adFormatType")

                    // Replay 1 so a waiter that subscribes after the signal still sees it.
                    val signal =
                        MutableSharedFlow<Unit>(replay = 1).also { adLoadedSignals[adFormatType] = it }
                    // tryEmit does not suspend, so the callback can be invoked from any thread.
                    val onAdLoadedCallback: () -> Unit = { signal.tryEmit(Unit) }

                    // Shared by both loops; renewed in onAdShown.
                    val adLoadIdRef = AtomicReference(adInstanceManager.newAdLoadId())

                    // Both jobs are started only after the state is registered in formatStates.
                    val fallbackJob =
                        scope.launch(start = CoroutineStart.LAZY) {
                            runFallbackLoop(
                                adFormatType = adFormatType,
                                adLoadIdRef = adLoadIdRef,
                                trackAdSequentialCall = trackAdSequentialCall,
                                onAdLoadedCallback = onAdLoadedCallback,
                            )
                        }
                    val highCpmJob =
                        scope.launch(start = CoroutineStart.LAZY) {
                            runHighCpmLoop(
                                adFormatType = adFormatType,
                                adLoadIdRef = adLoadIdRef,
                                trackAdSequentialCall = trackAdSequentialCall,
                                trackCooldownSkip = trackCooldownSkip,
                                onAdLoadedCallback = onAdLoadedCallback,
                            )
                        }
                    formatStates[adFormatType] = FormatState(adLoadIdRef, fallbackJob, highCpmJob)

                    fallbackJob.start()
                    highCpmJob.start()
                }
                isNewPublisherId
            }
        if (newPublisherIdToEmit) publisherIdUpdates.update { it + 1 }
    }

    override fun hasLoadedAd(adFormatType: GarsavanAdFormatType): Boolean {
        // A stopped or never started format reports no ad.
        val state = formatStates[adFormatType] ?: return false
        return state.loadedHighCpmAd?.isReady == true || state.loadedFallbackAd?.isReady == true
    }

    override fun getLoadedAd(adFormatType: GarsavanAdFormatType): FullscreenAd? {
        val state = formatStates[adFormatType] ?: return null
        // A ready high CPM ad takes precedence over the fallback ad.
        state.loadedHighCpmAd?.takeIf { it.isReady }?.let { return it }
        state.loadedFallbackAd?.takeIf { it.isReady }?.let { return it }
        return null
    }

    override suspend fun awaitLoadedAd(adFormatType: GarsavanAdFormatType): FullscreenAd {
        val immediate = getLoadedAd(adFormatType)
        if (immediate != null) return immediate
        val signal =
            adLoadedSignals[adFormatType]
                ?: error("Loading not started for $adFormatType")
        // The replayed signal may be stale, so each signal re-checks for a ready ad and waits for
        // the next one when there is none.
        return signal
            .map { getLoadedAd(adFormatType) }
            .filterNotNull()
            .first()
    }

    // Both waiting loops are resumed on any show, so each drops its ad reference and starts a new
    // cycle.
    override fun onAdShown(adFormatType: GarsavanAdFormatType) {
        val state = formatStates[adFormatType] ?: return
        // Advance the shared adLoadId for the next load cycle.
        state.adLoadIdRef.set(adInstanceManager.newAdLoadId())
        GarsavanLogger.info(TAG, "Ad shown for $adFormatType, signaling both loops")
        // Only loops waiting for their loaded ad to be shown are resumed.
        state.fallbackShowContinuation.getAndSet(null)?.resume(Unit)
        state.highCpmShowContinuation.getAndSet(null)?.resume(Unit)
    }

    override fun stopLoading(adFormatType: GarsavanAdFormatType) {
        // Removing the state first makes a loop that loads an ad afterwards hit the missing-state
        // check and return.
        val state = formatStates.remove(adFormatType) ?: return
        GarsavanLogger.info(TAG, "Stopping loading for $adFormatType")
        state.fallbackJob.cancel()
        state.highCpmJob.cancel()
        adLoadedSignals.remove(adFormatType)
    }

    override fun stopAll() {
        GarsavanLogger.info(TAG, "Stopping all loading")
        // Keys are copied first because stopLoading removes entries while iterating.
        formatStates.keys.toList().forEach { stopLoading(it) }
    }

    private suspend fun runFallbackLoop(
        adFormatType: GarsavanAdFormatType,
        adLoadIdRef: AtomicReference<String>,
        trackAdSequentialCall: (GarsavanAdInternal, GarsavanAdFormatType, Boolean, String) -> Unit,
        onAdLoadedCallback: () -> Unit,
    ) {
        val backoff = BackoffManager()
        val idleBackoff = IdleBackoff(backoff)

        // Checks the outer scope; a job cancelled by stopLoading ends instead at its next
        // suspension point.
        while (scope.isActive) {
            try {
                connectivityMonitor.awaitConnected()
                val adLoadId = adLoadIdRef.get()
                // Read before fetching the strategy, so an update that lands between this read and
                // idling still differs from the observed count and wakes the loop at once.
                val observedWakeupCount =
                    configRepository.strategyUpdates.value + publisherIdUpdates.value
                val currentStrategy = configRepository.strategy
                val adUnits = currentStrategy?.configFor(adFormatType)?.adUnits ?: emptyList()
                val requestId = currentStrategy?.requestId ?: ""

                val fallback =
                    partitionAdUnits(adUnits, publisherAdUnitIds[adFormatType]).fallback
                if (fallback == null) {
                    idleBackoff.idle(
                        "No fallback ad unit for $adFormatType (no strategy ad units, no publisher id), waiting",
                        observedWakeupCount,
                    )
                    continue
                }
                idleBackoff.exitIdle()

                val loadedFallback =
                    loadAdUnit(
                        adUnit = fallback,
                        adFormatType = adFormatType,
                        adLoadId = adLoadId!!,
                        requestId = requestId,
                        trackAdSequentialCall = trackAdSequentialCall,
                    )
                if (loadedFallback != null) {
                    // Validate state hasn't been stopped before committing to it
                    val state = formatStates[adFormatType] ?: return
                    // Published before the callback, so an awaiter woken by the signal finds the
                    // ad ready.
                    state.loadedFallbackAd = loadedFallback.ad
                    backoff.reset()
                    onAdLoadedCallback()
                    GarsavanLogger.info(TAG, "Fallback ad loaded for $adFormatType, waiting for show")
                    awaitAdShownOrInvalidated(loadedFallback, state.fallbackShowContinuation)
                    // The ad was shown or invalidated; drop it before the next cycle.
                    state.loadedFallbackAd = null
                    GarsavanLogger.info(TAG, "Fallback ad shown or invalidated for $adFormatType, restarting cycle")
                } else {
                    val interval = backoff.getNextBackoffMillis()
                    GarsavanLogger.info(TAG, "Fallback load failed for $adFormatType, backing off ${interval}ms")
                    if (interval > 0) delay(interval)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                GarsavanLogger.error(TAG, "Unexpected error in fallback loop for $adFormatType: ${e.message}", e)
                delay(backoff.getNextBackoffMillis())
            }
        }
    }

    private suspend fun runHighCpmLoop(
        adFormatType: GarsavanAdFormatType,
        adLoadIdRef: AtomicReference<String>,
        trackAdSequentialCall: (GarsavanAdInternal, GarsavanAdFormatType, Boolean, String) -> Unit,
        trackCooldownSkip: (String, String, String) -> Unit,
        onAdLoadedCallback: () -> Unit,
    ) {
        val backoff = BackoffManager()
        val idleBackoff = IdleBackoff(backoff)

        while (scope.isActive) {
            try {
                connectivityMonitor.awaitConnected()
                val adLoadId = adLoadIdRef.get()
                val observedWakeupCount =
                    configRepository.strategyUpdates.value + publisherIdUpdates.value
                val currentStrategy = configRepository.strategy
                val config = currentStrategy?.configFor(adFormatType)
                val adUnits = config?.adUnits ?: emptyList()
                val requestId = currentStrategy?.requestId ?: ""
                val highCpmAdUnits = partitionAdUnits(adUnits, publisherAdUnitIds[adFormatType]).highCpm
                // Cooldown threshold for this cycle, 20 seconds when the format has no config.
                val cooldownSeconds = config?.cooldownSeconds ?: Strategy.DEFAULT_COOLDOWN_SECONDS

                if (highCpmAdUnits.isEmpty()) {
                    idleBackoff.idle(
                        "No high CPM ad units for $adFormatType, waiting",
                        observedWakeupCount,
                    )
                    continue
                }
                idleBackoff.exitIdle()

                val waterfallResult =
                    runWaterfall(
                        adUnits = highCpmAdUnits,
                        adFormatType = adFormatType,
                        adLoadId = adLoadId!!,
                        requestId = requestId,
                        trackAdSequentialCall = trackAdSequentialCall,
                        trackCooldownSkip = trackCooldownSkip,
                        cooldownSeconds = cooldownSeconds,
                    )
                if (waterfallResult != null) {
                    // Validate state hasn't been stopped before committing to it
                    val state = formatStates[adFormatType] ?: return
                    state.loadedHighCpmAd = waterfallResult.ad
                    backoff.reset()
                    // A high CPM success clears the format's cooldown, so cooldown-group units are
                    // tried again on the next waterfall.
                    cooldownTracker.reset(adFormatType)
                    onAdLoadedCallback()
                    GarsavanLogger.info(
                        TAG,
                        "High CPM ad loaded for $adFormatType: ${waterfallResult.ad.adUnitId} (${waterfallResult.ad.overrideBidFloor?.let { "overrideBidFloor=$it" } ?: "bidFloor=${waterfallResult.ad.bidFloor}"}), waiting for show",
                    )
                    awaitAdShownOrInvalidated(waterfallResult, state.highCpmShowContinuation)
                    // The ad was shown or invalidated; drop it before the next cycle.
                    state.loadedHighCpmAd = null
                    GarsavanLogger.info(TAG, "High CPM ad shown or invalidated for $adFormatType, restarting cycle")
                } else {
                    val interval = backoff.getNextBackoffMillis()
                    GarsavanLogger.info(TAG, "Waterfall exhausted for $adFormatType, backing off ${interval}ms")
                    if (interval > 0) delay(interval)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                GarsavanLogger.error(TAG, "Unexpected error in high CPM loop for $adFormatType: ${e.message}", e)
                delay(backoff.getNextBackoffMillis())
            }
        }
    }

    private suspend fun runWaterfall(
        adUnits: List<AdUnit>,
        cooldownSeconds: Int,
        adFormatType: GarsavanAdFormatType,
        adLoadId: String,
        requestId: String,
        trackAdSequentialCall: (GarsavanAdInternal, GarsavanAdFormatType, Boolean, String) -> Unit,
        trackCooldownSkip: (String, String, String) -> Unit,
    ): LoadedAd? {
        for ((index, adUnit) in adUnits.withIndex()) {
            GarsavanLogger.info(
                TAG,
                "Waterfall step ${index + 1}/${adUnits.size} for $adFormatType: ${adUnit.adUnitId} (${adUnit.overrideBidFloor?.let { "overrideBidFloor=$it" } ?: "bidFloor=${adUnit.bidFloor}"})",
            )

            // Ad units in the cooldown group are skipped while the format is in cooldown.
            if (adUnit.inCooldownGroup &&
                cooldownTracker.isInCooldown(adFormatType, cooldownSeconds)
            ) {
                GarsavanLogger.info(TAG, "Skipping ${adUnit.adUnitId} due to cooldown")
                trackCooldownSkip.invoke(adUnit.adUnitId, adFormatType.name, requestId)
                continue
            }

            // Every attempt on a cooldown-group ad unit is recorded, whatever its outcome.
            if (adUnit.inCooldownGroup) {
                cooldownTracker.recordCooldownAttempt(adFormatType)
            }

            val loadedAd =
                loadAdUnit(
                    adUnit = adUnit,
                    adFormatType = adFormatType,
                    adLoadId = adLoadId,
                    requestId = requestId,
                    trackAdSequentialCall = trackAdSequentialCall,
                )

            if (loadedAd != null) {
                return loadedAd
            }
        }
        return null
    }

    private suspend fun loadAdUnit(
        adUnit: AdUnit,
        adFormatType: GarsavanAdFormatType,
        adLoadId: String,
        requestId: String,
        trackAdSequentialCall: (GarsavanAdInternal, GarsavanAdFormatType, Boolean, String) -> Unit,
    ): LoadedAd? {
        // No instance counts as a failed load, so the caller moves on or backs off.
        val candidates =
            adInstanceManager.createOrGetAdInstance(listOf(adUnit), adFormatType, adFormatType, "continuous")
                ?: return null

        val ad = candidates.first()
        // Invalidation count before loading; awaitAdShownOrInvalidated compares against it.
        val baseline = ad.invalidationCount.value

        // Already loaded: reuse it without a new load call.
        if (ad.isReady) {
            return LoadedAd(ad, baseline)
        }

        // Apply this ad unit's floors before loading.
        ad.updateBidFloor(adUnit.bidFloor, adUnit.overrideBidFloor)

        val loadedAd =
            adInstanceManager.startLoadingAd(
                adFormatType = adFormatType,
                placementFormatType = adFormatType,
                ad = ad,
                isHoldout = false,
                adLoadId = adLoadId,
                requestId = requestId,
                trackAdSequentialCall = trackAdSequentialCall,
            ) ?: return null

        return LoadedAd(loadedAd, baseline)
    }

    // Returns once the ad is shown (onAdShown resumes the stored continuation) or invalidated.
    private suspend fun awaitAdShownOrInvalidated(
        loadedAd: LoadedAd,
        continuationSlot: AtomicReference<CancellableContinuation<Unit>?>,
    ) = coroutineScope {
        val shown =
            launch {
                suspendCancellableCoroutine<Unit> { continuation ->
                    continuationSlot.set(continuation)
                    // Clears the slot only if it still holds this continuation, so a newer waiter
                    // stored later is kept.
                    continuation.invokeOnCancellation { continuationSlot.compareAndSet(continuation, null) }
                }
            }
        val invalidated =
            launch {
                loadedAd.ad.invalidationCount.first { it != loadedAd.invalidationBaseline }
                GarsavanLogger.warn(
                    TAG,
                    "Parked ${loadedAd.ad.adUnitId} invalidated by the mediation SDK, restarting cycle"
                )
                // Invalidation ends the wait by cancelling the shown waiter, which makes the join
                // below return.
                shown.cancel()
            }
        // Returns on either outcome; the invalidation watcher is cancelled afterwards so the scope
        // can complete.
        shown.join()
        invalidated.cancel()
    }
}
