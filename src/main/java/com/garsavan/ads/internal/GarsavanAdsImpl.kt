/*
 * Connects the host app's ad calls to the mediation layer. `init` hands the config result to
 * `finishSdkInit` in a coroutine. Banner and MREC views are built for the configured mediation
 * type. Interstitial and rewarded loads, shows and readiness checks are first gated on the
 * mediation SDK's initialization state, and `configRepository.isHoldout` picks the holdout path
 * (driven by the caller's ad unit) or the trial path. Loads run on `scope` and post results
 * through a `Handler`. Active trial loads are tracked in `loadJobs` per format. Shows stream
 * `ShowEvent`s into a `ShowEventCollector`, which calls back into the `report*` and
 * `notifyAdConsumed` methods on this instance.
 */
package com.garsavan.ads.internal

import android.app.Activity
import android.content.Context
import android.os.Handler
import androidx.annotation.VisibleForTesting
import com.garsavan.ads.GarsavanAdConfig
import com.garsavan.ads.GarsavanAdError
import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanAdInternal
import com.garsavan.ads.GarsavanAdView
import com.garsavan.ads.GarsavanAdsExpirationCallback
import com.garsavan.ads.GarsavanAdsInternal
import com.garsavan.ads.GarsavanAdsLoadCallback
import com.garsavan.ads.GarsavanAdsShowCallback
import com.garsavan.ads.GarsavanMediationInfo
import com.garsavan.ads.GarsavanMediationInfo.GarsavanMediationType
import com.garsavan.ads.internal.adapter.FullscreenAdapter
import com.garsavan.ads.internal.adapter.LoadEvent
import com.garsavan.ads.internal.adapter.MediationInitializer
import com.garsavan.ads.internal.adapter.ServedAdSnapshot
import com.garsavan.ads.internal.adapter.ShowEvent
import com.garsavan.ads.internal.adapter.applovin.AppLovinAdReviewReporter
import com.garsavan.ads.internal.adapter.applovin.AppLovinExpirationReporter
import com.garsavan.ads.internal.adapter.applovin.ApplovinAdView
import com.garsavan.ads.internal.adapter.levelplay.LevelPlayAdView
import com.garsavan.ads.internal.repository.trackSequentialCallDueToInitializationError
import com.garsavan.ads.internal.service.FullscreenAdLoader
import com.garsavan.ads.mediation.GarsavanApplovinFunctions
import com.garsavan.internal.backend.model.InitOutcome
import com.garsavan.internal.repository.ConfigInitResult
import com.garsavan.internal.repository.ConfigRepository
import com.garsavan.internal.repository.EventRepository
import com.garsavan.internal.service.UniqueIdGenerator
import com.garsavan.internal.util.AndroidHandler
import com.garsavan.internal.util.GarsavanLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

/**
 * Internal implementation of GarsavanAdsInternal.
 * Handles initialization, ad loading, and showing flows.
 */
internal class GarsavanAdsImpl(
    private val context: Context,
    override val Max: GarsavanApplovinFunctions,
    internal val scope: CoroutineScope,
    internal val eventRepository: EventRepository,
    internal val mediationInitializer: MediationInitializer,
    internal val fullscreenAdapter: FullscreenAdapter,
    private val interstitialAdLoader: FullscreenAdLoader,
    private val rewardedAdLoader: FullscreenAdLoader,
    private val uniqueIdGenerator: UniqueIdGenerator,
    internal val configRepository: ConfigRepository,
    internal val mediationInfo: GarsavanMediationInfo,
    private val reviewReporter: AppLovinAdReviewReporter? = null,
    private val expirationReporter: AppLovinExpirationReporter? = null,
    internal val consentSnapshotProvider: () -> ConsentSnapshot = { ConsentSnapshot() },
) : GarsavanAdsInternal {

    companion object {
        /**
         * Log tag used by every `GarsavanLogger` call in this class.
         */
        private const val TAG = "GarsavanAds"
        private const val SEQUENTIAL_LOADING_ENABLED = false
    }

    // Cached mediator name for consistent use across all events (init, load, show)
    internal val mediatorName: String = mediationInfo.mediationType.mediatorName

    // MARK: - Helper Functions

    // Generate unique key for loading trial user ad
    private fun makeLoadKey(adFormatType: GarsavanAdFormatType): String = "trial:${adFormatType.name}"

    // Loading jobs management (sequential loading)
    @VisibleForTesting
    val loadJobs = mutableMapOf<String, Job>()

    // One-shot interstitial pre-load used to back the rewarded slot when
    // the rewarded strategy's swapRvInter is enabled. Skipped on re-entry
    // while still active so we never accumulate concurrent preloads.
    @VisibleForTesting
    var interstitialSwapPreloadJob: Job? = null

    // Returns at once without waiting. Both arguments go unchanged to `finishSdkInit`, so a failed
    // `configResult` is handled there rather than here.
    override fun init(
        configResult: Result<ConfigInitResult>,
        userId: String,
    ): Job {
        // The returned Job lets the caller wait for finishSdkInit to finish. finishSdkInit runs on
        // this instance, not the coroutine receiver.
        return scope.launch {
            this@GarsavanAdsImpl.finishSdkInit(configResult, userId)
        }
    }

    /**
     * Fire-and-forget cache refresh - call this before ad operations
     * to ensure we have the latest config for "next" ads.
     */
    private fun triggerCacheRefresh() {
        // Runs as its own coroutine, and callers inside a load or show coroutine do not wait for
        // it. The ad currently being loaded or shown therefore uses whatever config was already
        // cached.
        scope.launch {
            try {
                configRepository.refreshCache()
            } catch (e: Exception) {
                // Refresh errors are only logged, so a failed refresh never reaches load or show
                // callbacks.
                GarsavanLogger.debug(
                    TAG,
                    "Cache refresh error: ${e.message}",
                )
            }
        }
    }

    // MARK: - Banner Ads

    @Synchronized
    override fun createBannerAdView(adUnitId: String): GarsavanAdView {
        val adFormatType = GarsavanAdFormatType.BANNER
        // `initOutcome`, `isHoldout` and the country code are passed as lambdas, so the tracker
        // reads them when it reports. `requestId` is read once here, when the view is created.
        val eventTracker =
            AdViewEventTracker(
                eventRepository = eventRepository,
                scope = scope,
                requestId = configRepository.requestId,
                initOutcome = { configRepository.initOutcome },
                isHoldout = { configRepository.isHoldout },
                adFormat = adFormatType,
                mediatorCountryCodeProvider = { mediationInitializer.countryCode },
                mediatorName = mediatorName,
            )

        // This `when` must cover every GarsavanMediationType. Only the MAX view gets the review
        // reporter.
        return when (mediationInfo.mediationType) {
            // Banners are created adaptive on MAX, while the MREC path passes `false`. The
            // LevelPlay view has no adaptive flag to set.
            GarsavanMediationType.MAX ->
                ApplovinAdView(
                    context = context,
                    adUnitId = adUnitId,
                    adFormat = adFormatType,
                    isAdaptive = true,
                    eventTracker = eventTracker,
                    uniqueIdGenerator = uniqueIdGenerator,
                    consentSnapshotProvider = consentSnapshotProvider,
                    reviewReporter = reviewReporter,
                )
            // The LevelPlay view gets the same tracker, ID generator and consent provider, but no
            // review reporter.
            GarsavanMediationType.LevelPlay ->
                LevelPlayAdView(
                    context = context,
                    adUnitId = adUnitId,
                    adFormat = adFormatType,
                    eventTracker = eventTracker,
                    uniqueIdGenerator = uniqueIdGenerator,
                    consentSnapshotProvider = consentSnapshotProvider,
                )
        }
    }

    // Same construction as `createBannerAdView`, but for the MREC format and with a non-adaptive
    // MAX view.
    @Synchronized
    override fun createMrecAdView(adUnitId: String): GarsavanAdView {
        val adFormatType = GarsavanAdFormatType.MREC
        // Each MREC view gets its own tracker, tagged with `MREC`, so its events are kept apart
        // from banner events.
        val eventTracker =
            AdViewEventTracker(
                eventRepository = eventRepository,
                scope = scope,
                requestId = configRepository.requestId,
                initOutcome = { configRepository.initOutcome },
                isHoldout = { configRepository.isHoldout },
                adFormat = adFormatType,
                mediatorCountryCodeProvider = { mediationInitializer.countryCode },
                mediatorName = mediatorName,
            )

        // Like the banner factory, this `when` must list every mediation type. Adding a type means
        // adding a branch in both factories.
        return when (mediationInfo.mediationType) {
            GarsavanMediationType.MAX ->
                ApplovinAdView(
                    context = context,
                    adUnitId = adUnitId,
                    adFormat = adFormatType,
                    isAdaptive = false,
                    eventTracker = eventTracker,
                    uniqueIdGenerator = uniqueIdGenerator,
                    consentSnapshotProvider = consentSnapshotProvider,
                    reviewReporter = reviewReporter,
                )
            GarsavanMediationType.LevelPlay ->
                LevelPlayAdView(
                    context = context,
                    adUnitId = adUnitId,
                    adFormat = adFormatType,
                    eventTracker = eventTracker,
                    uniqueIdGenerator = uniqueIdGenerator,
                    consentSnapshotProvider = consentSnapshotProvider,
                )
        }
    }

    // MARK: - Interstitial Ads

    @Synchronized
    override fun loadInterstitial(
        adUnitId: String,
        callback: GarsavanAdsLoadCallback,
    ) {
        // Forwards with a null config. Both overloads are `@Synchronized` on the same instance,
        // and JVM monitors are reentrant, so the nested call does not block.
        loadInterstitial(adUnitId, null, callback)
    }

    // Check, dedupe, launch and register all happen under the instance lock. Two concurrent trial
    // calls therefore cannot both pass the in-progress check before one of them records its job.
    @Synchronized
    override fun loadInterstitial(
        adUnitId: String,
        config: GarsavanAdConfig?,
        callback: GarsavanAdsLoadCallback,
    ) {
        val adFormatType = GarsavanAdFormatType.INTER
        // Read once and captured by the coroutine. A holdout change during the load does not
        // switch paths midway.
        val isHoldout = configRepository.isHoldout
        val groupLabel = if (isHoldout) "HOLDOUT" else "TRIAL"

        GarsavanLogger.info(TAG, "loadInterstitial called for adUnitId=$adUnitId, userGroup=$groupLabel")

        // Returns a message when mediation is not initialized. The lambda fetches the consent
        // snapshot at the moment tracking actually runs, not when this call is made.
        val initError =
            checkAndHandleMediationInitializationError(
                adFormatType,
                isHoldout,
                trackSequentialCall = { adFormat, errorMsg, initOutcome, holdout, mediator ->
                    eventRepository.trackSequentialCallDueToInitializationError(
                        adFormat,
                        errorMsg,
                        initOutcome,
                        holdout,
                        mediator,
                        consentSnapshotProvider(),
                    )
                },
            )
        if (initError != null) {
            GarsavanLogger.error(TAG, "loadInterstitial failed due to initialization error: $initError")
            // Unlike the later paths, this failure is delivered synchronously on the calling
            // thread rather than through `uiHandler`. Only holdout errors carry the `adUnitId`.
            callback.onAdLoadFailed(
                GarsavanAdError(
                    initError,
                    if (isHoldout) adUnitId else null,
                ),
            )
            // Returning here means no job is launched or recorded, so a later call after
            // initialization is not blocked.
            return
        }

        // For interstitials the key is `"trial:INTER"`. It does not include `adUnitId`, so trial
        // loads for different ad units share one in-progress slot.
        val loadKey = makeLoadKey(adFormatType)

        // Holdout loads are never deduplicated or recorded. Every holdout call starts a new job.
        if (!isHoldout) {
            // Check if already loading
            val currentJob = loadJobs[loadKey]
            // Finished or cancelled jobs stay in the map, but `isActive` is false for them, so a
            // new load goes ahead and replaces the entry.
            if (currentJob?.isActive == true) {
                GarsavanLogger.warn(TAG, "$adFormatType ad loading already in progress, ignoring request")
                return
            }
        }

        // Created before the coroutine starts and used for every callback this load posts,
        // including the failure from the catch block.
        val uiHandler = AndroidHandler.createHandler()
        val job =
            scope.launch {
                try {
                    // Refresh cache for "next" ads
                    triggerCacheRefresh()

                    val userGroupLabel = if (isHoldout) "holdout with adUnitId=$adUnitId" else "trial user"
                    GarsavanLogger.debug(TAG, "Starting $adFormatType load for $userGroupLabel")

                    // Holdout loads go through the caller's ad unit and the current request ID.
                    // Trial loads pass only the ad unit to the loader.
                    val loadEvent =
                        if (isHoldout) {
                            interstitialAdLoader.loadHoldout(adUnitId, configRepository.requestId)
                        } else {
                            interstitialAdLoader.loadTrial(adUnitId)
                        }

                    // Logging only. Delivery to the caller happens in `handleLoadEvent` below.
                    when (loadEvent) {
                        is LoadEvent.Success -> {
                            GarsavanLogger.info(TAG, "$adFormatType load succeeded: ${loadEvent.garsavanAd}")
                        }
                        is LoadEvent.NoFill -> {
                            GarsavanLogger.warn(TAG, "$adFormatType load failed: ${loadEvent.garsavanAdError.message}")
                        }
                    }

                    // Both success and no-fill are posted to `uiHandler` rather than called from
                    // the coroutine's thread.
                    handleLoadEvent(loadEvent, uiHandler, callback)
                } catch (e: Exception) {
                    // Any exception thrown by the loader becomes an `onAdLoadFailed` with a null
                    // ad unit, posted like the normal results. The load coroutine itself therefore
                    // never fails.
                    GarsavanLogger.error(TAG, "Unexpected error loading $adFormatType: ${e.message}", e)
                    uiHandler.post {
                        callback.onAdLoadFailed(
                            GarsavanAdError(e.message ?: "Unexpected error", null),
                        )
                    }
                }
            }

        if (!isHoldout) {
            // Registered after launch. If the job has already finished by now, the stored entry is
            // inactive and does not block the next call.
            loadJobs[loadKey] = job
        }
    }

    // Not `@Synchronized`, unlike the load methods. The handler and `showAd` run on the caller's
    // thread.
    override fun showInterstitial(
        activity: Activity,
        adUnitId: String,
        placementId: String?,
        customData: String?,
        callback: GarsavanAdsShowCallback,
    ) {
        val uiHandler = AndroidHandler.createHandler()
        showAd(activity, GarsavanAdFormatType.INTER, uiHandler, adUnitId, placementId, customData, callback)
    }

    // Passes no trackers, so the init check only gates the answer. Holdout asks about the given ad
    // unit; trial passes null and lets the adapter use its own trial ad.
    override fun isInterstitialReady(adUnitId: String): Boolean {
        val isHoldout = configRepository.isHoldout
        val initError = checkAndHandleMediationInitializationError(GarsavanAdFormatType.INTER, isHoldout)
        return if (initError != null) {
            false
        } else {
            // The holdout choice of ad unit matches what `showAd` passes to
            // `fullscreenAdapter.show`.
            fullscreenAdapter.isReady(GarsavanAdFormatType.INTER, if (isHoldout) adUnitId else null)
        }
    }

    override fun setInterstitialExtraParameter(
        adUnitId: String,
        key: String,
        value: String?,
    ) {
        // The `adUnitId` is passed as given, whatever the holdout state, unlike `isReady` and
        // `show`.
        fullscreenAdapter.setExtraParameter(GarsavanAdFormatType.INTER, adUnitId, key, value)
    }

    override fun setInterstitialExpiredAdReloadedCallback(callback: GarsavanAdsExpirationCallback?) {
        val reporter = expirationReporter
        // No reporter was supplied to this instance, so the callback is dropped and a warning is
        // logged.
        if (reporter == null) {
            GarsavanLogger.warn(
                TAG,
                "setInterstitialExpiredAdReloadedCallback ignored: expired-ad replacement reporting requires AppLovin MAX mediation — the callback will never be invoked",
            )
            return
        }
        // Replaces any earlier callback. Passing null stores null.
        reporter.interstitialCallback = callback
    }

    override fun setInterstitialLocalExtraParameter(
        adUnitId: String,
        key: String,
        value: Any?,
    ) {
        // Like the extra-parameter setter, this always forwards the caller's `adUnitId`.
        fullscreenAdapter.setLocalExtraParameter(GarsavanAdFormatType.INTER, adUnitId, key, value)
    }

    // MARK: - Rewarded Ads

    @Synchronized
    override fun loadRewarded(
        adUnitId: String,
        callback: GarsavanAdsLoadCallback,
    ) {
        // Same reentrant forwarding as the interstitial overload.
        loadRewarded(adUnitId, null, callback)
    }

    // Follows `loadInterstitial` step by step, except for the extra swap preload below and the use
    // of `rewardedAdLoader`.
    @Synchronized
    override fun loadRewarded(
        adUnitId: String,
        config: GarsavanAdConfig?,
        callback: GarsavanAdsLoadCallback,
    ) {
        val adFormatType = GarsavanAdFormatType.REWARD
        val isHoldout = configRepository.isHoldout
        val groupLabel = if (isHoldout) "HOLDOUT" else "TRIAL"

        GarsavanLogger.info(TAG, "loadRewarded called for adUnitId=$adUnitId, userGroup=$groupLabel")

        val initError =
            checkAndHandleMediationInitializationError(
                adFormatType,
                isHoldout,
                trackSequentialCall = { adFormat, errorMsg, initOutcome, holdout, mediator ->
                    eventRepository.trackSequentialCallDueToInitializationError(
                        adFormat,
                        errorMsg,
                        initOutcome,
                        holdout,
                        mediator,
                        consentSnapshotProvider(),
                    )
                },
            )
        if (initError != null) {
            GarsavanLogger.error(TAG, "loadRewarded failed due to initialization error: $initError")
            callback.onAdLoadFailed(
                GarsavanAdError(
                    initError,
                    if (isHoldout) adUnitId else null,
                ),
            )
            return
        }

        // Evaluates to `"trial:REWARD"`, which is separate from the interstitial key. Rewarded and
        // interstitial trial loads can therefore run at the same time.
        val loadKey = makeLoadKey(adFormatType)

        if (!isHoldout) {
            // Check if already loading
            val currentJob = loadJobs[loadKey]
            if (currentJob?.isActive == true) {
                GarsavanLogger.warn(TAG, "$adFormatType ad loading already in progress, ignoring request")
                return
            }
        }

        // swapRvInter: kick off a parallel interstitial load so a cached
        // interstitial is available for a potential rewarded-slot swap.
        // Fire-and-forget.
        preloadInterstitialForSwapIfNeeded(isHoldout)

        val uiHandler = AndroidHandler.createHandler()
        val job =
            scope.launch {
                try {
                    // Refresh cache for "next" ads
                    triggerCacheRefresh()

                    val userGroupLabel = if (isHoldout) "holdout with adUnitId=$adUnitId" else "trial user"
                    GarsavanLogger.debug(TAG, "Starting $adFormatType load for $userGroupLabel")

                    val loadEvent =
                        if (isHoldout) {
                            // Same holdout/trial split as the interstitial load, here using the
                            // rewarded loader.
                            rewardedAdLoader.loadHoldout(adUnitId, configRepository.requestId)
                        } else {
                            rewardedAdLoader.loadTrial(adUnitId)
                        }

                    when (loadEvent) {
                        is LoadEvent.Success -> {
                            GarsavanLogger.info(TAG, "$adFormatType load succeeded: ${loadEvent.garsavanAd}")
                        }
                        is LoadEvent.NoFill -> {
                            GarsavanLogger.warn(TAG, "$adFormatType load failed: ${loadEvent.garsavanAdError.message}")
                        }
                    }

                    // Delivered through `uiHandler` in the same way as interstitial results.
                    handleLoadEvent(loadEvent, uiHandler, callback)
                } catch (e: Exception) {
                    GarsavanLogger.error(TAG, "Unexpected error loading $adFormatType: ${e.message}", e)
                    uiHandler.post {
                        callback.onAdLoadFailed(
                            GarsavanAdError(e.message ?: "Unexpected error", null),
                        )
                    }
                }
            }

        if (!isHoldout) {
            // Only trial jobs are stored, under the `REWARD` key.
            loadJobs[loadKey] = job
        }
    }

    /**
     * Fire-and-forget interstitial preload for a potential rewarded-slot swap.
     * Only runs when the `REWARD` strategy has `swapRvInter=true` and no preload
     * is already active. Holdout users skip this.
     */
    private fun preloadInterstitialForSwapIfNeeded(isHoldout: Boolean) {
        // Holdout users never get a swap preload.
        if (isHoldout) return
        val existing = interstitialSwapPreloadJob
        // An active preload is left alone. A finished one is replaced by the new launch below.
        if (existing?.isActive == true) return

        // A missing strategy or a missing `REWARD` config both count as disabled, because `null ==
        // true` is false.
        val swapEnabled =
            configRepository.strategy
                ?.configFor(GarsavanAdFormatType.REWARD)
                ?.swapRvInter == true
        if (!swapEnabled) return

        GarsavanLogger.info(TAG, "swapRvInter: preloading interstitial for potential rewarded-slot swap")
        // Kept outside `loadJobs`. It does not occupy the `"trial:INTER"` slot, and
        // `loadInterstitial`'s in-progress check does not see it.
        interstitialSwapPreloadJob =
            scope.launch {
                try {
                    // Passes a null ad unit. The returned load event is ignored, and no caller
                    // callback is involved.
                    interstitialAdLoader.loadTrial(null)
                } catch (e: Exception) {
                    // Failures are only logged, so the rewarded load goes ahead unaffected.
                    GarsavanLogger.warn(TAG, "swapRvInter interstitial preload failed: ${e.message}")
                }
            }
    }

    // Same flow as `showInterstitial`, with the `REWARD` format.
    override fun showRewarded(
        activity: Activity,
        adUnitId: String,
        placementId: String?,
        customData: String?,
        callback: GarsavanAdsShowCallback,
    ) {
        val uiHandler = AndroidHandler.createHandler()
        showAd(activity, GarsavanAdFormatType.REWARD, uiHandler, adUnitId, placementId, customData, callback)
    }

    // Checks the rewarded format with the same holdout ad-unit rule as `isInterstitialReady`.
    override fun isRewardedReady(adUnitId: String): Boolean {
        val isHoldout = configRepository.isHoldout
        val initError = checkAndHandleMediationInitializationError(GarsavanAdFormatType.REWARD, isHoldout)
        return if (initError != null) {
            false
        } else {
            fullscreenAdapter.isReady(GarsavanAdFormatType.REWARD, if (isHoldout) adUnitId else null)
        }
    }

    // Always forwards the caller's `adUnitId` to the adapter.
    override fun setRewardedAdExtraParameter(
        adUnitId: String,
        key: String,
        value: String?,
    ) {
        fullscreenAdapter.setExtraParameter(GarsavanAdFormatType.REWARD, adUnitId, key, value)
    }

    // Same handling as the interstitial setter, but stored in the reporter's rewarded slot.
    override fun setRewardedExpiredAdReloadedCallback(callback: GarsavanAdsExpirationCallback?) {
        val reporter = expirationReporter
        if (reporter == null) {
            GarsavanLogger.warn(
                TAG,
                "setRewardedExpiredAdReloadedCallback ignored: expired-ad replacement reporting requires AppLovin MAX mediation — the callback will never be invoked",
            )
            return
        }
        // Replaces any earlier rewarded callback. Passing null stores null.
        reporter.rewardedCallback = callback
    }

    override fun setRewardedAdLocalExtraParameter(
        adUnitId: String,
        key: String,
        value: Any?,
    ) {
        // Local extras are forwarded as given, with no holdout check.
        fullscreenAdapter.setLocalExtraParameter(GarsavanAdFormatType.REWARD, adUnitId, key, value)
    }

    // MARK: - Helper Methods

    private fun handleLoadEvent(
        loadEvent: LoadEvent,
        uiHandler: Handler,
        callback: GarsavanAdsLoadCallback,
    ) {
        // The coroutine never calls the callback directly. Both outcomes are posted to the handler
        // that the load method created.
        when (loadEvent) {
            is LoadEvent.Success -> {
                uiHandler.post {
                    callback.onAdLoadSuccess(loadEvent.garsavanAd)
                }
            }
            is LoadEvent.NoFill -> {
                uiHandler.post {
                    callback.onAdLoadFailed(loadEvent.garsavanAdError)
                }
            }
        }
    }

    // Shared by both fullscreen formats. Checks initialization, opens a show session on the
    // calling thread, then collects its events in a coroutine.
    private fun showAd(
        activity: Activity,
        adFormatType: GarsavanAdFormatType,
        uiHandler: Handler,
        adUnitId: String,
        placementId: String?,
        customData: String?,
        callback: GarsavanAdsShowCallback,
    ) {
        val isHoldout = configRepository.isHoldout
        // Only the show path supplies `trackAdShowFailed`. It wraps a new `ShowFailureTracker` for
        // each failure.
        val initError =
            checkAndHandleMediationInitializationError(
                adFormatType = adFormatType,
                isHoldout = isHoldout,
                trackAdShowFailed = { adFormat, message, initOutcome, holdout ->
                    ShowFailureTracker(eventRepository)(adFormat, message, initOutcome, holdout)
                },
            )
        if (initError != null) {
            // Reported synchronously with an empty placeholder ad, since no ad was served. Only
            // holdout errors carry the `adUnitId`.
            callback.onAdShowFailed(
                GarsavanAdInternal.createEmptyGarsavanAd(),
                GarsavanAdError(
                    initError,
                    if (isHoldout) adUnitId else null,
                ),
            )
            return
        }

        // Called before any coroutine starts, so the adapter receives the activity on the caller's
        // thread.
        val session =
            fullscreenAdapter.show(
                adFormatType,
                activity,
                if (isHoldout) adUnitId else null,
                placementId,
                customData,
            )

        // The coroutine lives as long as the event flow keeps emitting. The refresh inside it is
        // launched separately and not awaited.
        scope.launch {
            triggerCacheRefresh()
            // `isHoldout` is the value captured at the start of this show and is passed on to
            // every report for it.
            handleShowEvents(session.events, session.servedAd, uiHandler, callback, adFormatType, isHoldout)
        }
    }

    private suspend fun handleShowEvents(
        showFlow: Flow<ShowEvent>,
        servedAd: ServedAdSnapshot?,
        uiHandler: Handler,
        callback: GarsavanAdsShowCallback,
        adFormatType: GarsavanAdFormatType,
        isHoldout: Boolean,
    ) {
        // Each show gets a new collector that holds this instance, so it can call the `report*`
        // methods and `notifyAdConsumed`.
        showFlow.collect(
            ShowEventCollector(uiHandler, this@GarsavanAdsImpl, callback, adFormatType, isHoldout, servedAd),
        )
    }

    // The reports ShowEventCollector launches for click, revenue, hidden and failure events.
    internal suspend fun reportClick(ad: GarsavanAdInternal, isHoldout: Boolean) =
        AdClickedEventLogger(this, ad, isHoldout).execute()

    // Builds a one-shot logger for a single revenue event. The `servedAd` snapshot comes from the
    // show session.
    internal suspend fun reportRevenue(
        event: ShowEvent.Revenue,
        adFormatType: GarsavanAdFormatType,
        servedAd: ServedAdSnapshot?,
        isHoldout: Boolean,
    ) = EstimatedAdRevenueEventLogger(event, this, adFormatType, servedAd, isHoldout).execute()

    // One logger instance per hidden event. It runs right away through `execute`.
    internal suspend fun reportHidden(ad: GarsavanAdInternal, isHoldout: Boolean) =
        AdHiddenEventLogger(this, ad, isHoldout).execute()

    // Passes both the format and the failure event to the logger.
    internal suspend fun reportFailure(
        ad: GarsavanAdInternal,
        adFormatType: GarsavanAdFormatType,
        isHoldout: Boolean,
        event: ShowEvent.Failed,
    ) = AdShowFailedEventLogger(this, ad, adFormatType, isHoldout, event).execute()

    /**
     * Notify the loader that an ad of the given format was shown.
     * Skipped for holdout users.
     */
    private fun notifyAdShown(adFormatType: GarsavanAdFormatType) {
        // Reads the current holdout flag rather than the one captured when the show started.
        if (configRepository.isHoldout) return

        // Banner and MREC fall through to `else`, since no fullscreen loader exists for them.
        when (adFormatType) {
            GarsavanAdFormatType.INTER -> interstitialAdLoader.notifyShown()
            GarsavanAdFormatType.REWARD -> rewardedAdLoader.notifyShown()
            else -> {} // Only interstitial and rewarded have a loader to notify
        }
    }

    /**
     * A rewarded slot is backed by an interstitial when the served ad's format
     * is `INTER` (swapped in via `swapRvInter`).
     */
    internal fun isSwappedInterstitial(
        adFormatType: GarsavanAdFormatType,
        garsavanAd: GarsavanAdInternal,
    ): Boolean = adFormatType == GarsavanAdFormatType.REWARD && garsavanAd.adFormat.equals("INTER", ignoreCase = true)

    /**
     * Mark an ad as consumed by a show call. Notifies the loader of the given
     * format, and additionally the interstitial loader when the served ad was
     * a swapped-in interstitial.
     */
    internal fun notifyAdConsumed(
        adFormatType: GarsavanAdFormatType,
        garsavanAd: GarsavanAdInternal,
    ) {
        // Example: `REWARD` with a served format of `"inter"` notifies the rewarded loader here,
        // then the interstitial loader below. `INTER` with `"INTER"` notifies only the
        // interstitial loader, once.
        notifyAdShown(adFormatType)
        if (isSwappedInterstitial(adFormatType, garsavanAd)) {
            interstitialAdLoader.notifyShown()
        }
    }

    /**
     * Checks if the selected mediation SDK has been successfully initialized
     * and handles appropriate error tracking if it hasn't.
     *
     * @param adFormatType The ad format being requested
     * @param isHoldout Whether the user is in a holdout group
     * @param trackSequentialCall Optional lambda to track sequential call errors (for load operations)
     * @param trackAdShowFailed Optional lambda to track ad show failures
     * @return the error message if Mediation is not initialized, null otherwise
     */
    private fun checkAndHandleMediationInitializationError(
        adFormatType: GarsavanAdFormatType,
        isHoldout: Boolean,
        trackSequentialCall: (suspend (adFormat: String, message: String, initOutcome: InitOutcome?, isHoldout: Boolean, mediatorName: String) -> Unit)? = null,
        trackAdShowFailed: (suspend (adFormat: String, message: String, initOutcome: InitOutcome?, isHoldout: Boolean) -> Unit)? = null,
    ): String? {
        // Check if Mediation is initialized
        if (!mediationInitializer.initializationState.value) {
            // This same string is returned to callers and passed to both trackers.
            val message = "Mediation SDK is not initialized"

            // Track sequential call error if provided (used for load operations)
            scope.launch {
                // Launched on every failed check, even when the lambda is null.
                // `InitErrorSequentialCallTracking` receives the null, as do readiness checks,
                // which pass no trackers.
                InitErrorSequentialCallTracking(
                    trackSequentialCall, adFormatType, message, this@GarsavanAdsImpl, isHoldout,
                ).execute()
            }
            // Track ad show failure if provided (used for show operations)
            scope.launch {
                // Launched alongside the sequential-call tracking regardless of which lambda was
                // given. The two run as independent coroutines in no fixed order.
                InitErrorShowFailedTracking(
                    trackAdShowFailed, adFormatType, message, this@GarsavanAdsImpl, isHoldout,
                ).execute()
            }

            // The message is returned right away without waiting for the tracking coroutines.
            return message
        }
        // Null means mediation is initialized and the caller may go ahead.
        return null
    }
}
