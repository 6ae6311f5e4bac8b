package com.garsavan.ads.internal.adapter

import android.content.Context
import androidx.annotation.VisibleForTesting
import com.applovin.mediation.ads.MaxInterstitialAd
import com.applovin.mediation.ads.MaxRewardedAd
import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanAdInternal
import com.garsavan.ads.GarsavanMediationInfo
import com.garsavan.ads.internal.ConsentSnapshot
import com.garsavan.ads.internal.adapter.applovin.AppLovinAdReviewReporter
import com.garsavan.ads.internal.adapter.applovin.AppLovinExpirationReporter
import com.garsavan.ads.internal.adapter.applovin.ApplovinInterstitialAd
import com.garsavan.ads.internal.adapter.applovin.ApplovinRewardedAd
import com.garsavan.ads.internal.adapter.levelplay.LevelPlayInterstitialAd
import com.garsavan.ads.internal.adapter.levelplay.LevelPlayRewardedAd
import com.garsavan.ads.internal.model.AdUnit
import com.garsavan.internal.debug.RemoteDebugLog
import com.garsavan.internal.repository.ConfigRepository
import com.garsavan.internal.service.UniqueIdGenerator
import com.garsavan.internal.util.GarsavanLogger
import java.util.concurrent.ConcurrentHashMap
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * Production [AdInstanceManager] that owns the per-ad-unit fullscreen ad instances.
 *
 * [interstitialInstances] / [rewardedInstances] keep one instance per ad unit id, created
 * for the configured mediation platform and reused across loads.
 */
internal class AdInstanceManagerImpl(
    /**
     * The mediation platform this manager was built for. Routes ad-instance creation
     * to the platform-specific ad instances.
     */
    private val mediationType: GarsavanMediationInfo.GarsavanMediationType,
    private val context: Context,
    private val uniqueIdGenerator: UniqueIdGenerator,
    private val onCountryReceived: (String) -> Unit,
    private val configRepository: ConfigRepository,
    /**
     * AppLovin (MAX) creative-review reporter, passed only into the MAX ad-instance
     * constructors. `null` leaves review reporting unwired.
     */
    private val reviewReporter: AppLovinAdReviewReporter? = null,
    /**
     * AppLovin (MAX) ad-expiration reporter, passed only into the MAX ad-instance
     * constructors. `null` leaves expiration reporting unwired.
     */
    private val expirationReporter: AppLovinExpirationReporter? = null,
    /**
     * Live consent snapshot, published on every ad instance right before it loads.
     * Defaults to a snapshot with default values.
     */
    private val consentSnapshotProvider: () -> ConsentSnapshot = { ConsentSnapshot() },
    /**
     * Remote debug log gateway, used for the config-mismatch warn. Defaults to the
     * no-op sink.
     */
    private val remoteDebugLog: () -> RemoteDebugLog = { RemoteDebugLog.Noop },
    /**
     * Optional `MaxInterstitialAd` factory passed to each MAX interstitial ad created here.
     * `null` lets the ad construct its own instance.
     */
    private val maxInterstitialProvider: ((String) -> MaxInterstitialAd)? = null,
    /** Rewarded-format counterpart of [maxInterstitialProvider]. */
    private val maxRewardedProvider: ((String) -> MaxRewardedAd)? = null,
) : AdInstanceManager {

    companion object {
        private const val TAG = "AdInstanceManager"
    }

    // Instances are kept for reuse, one per ad unit id.
    @VisibleForTesting
    override val interstitialInstances: MutableMap<String, FullscreenAd> = ConcurrentHashMap()

    @VisibleForTesting
    override val rewardedInstances: MutableMap<String, FullscreenAd> = ConcurrentHashMap()

    // Ad unit order lists exposed through the accessors below.
    @Volatile
    private var _interstitialAdUnitOrderList: @JvmSuppressWildcards List<String> = emptyList()

    @Volatile
    private var _rewardedAdUnitOrderList: @JvmSuppressWildcards List<String> = emptyList()

    // Ad unit ids whose non-fallback MAX instances get SDK auto-retry disabled.
    // Extended by configureApplovinAutoRetryForAdUnitIds via a reference swap.
    @Volatile
    private var autoRetryDisabledAdUnitIds: @JvmSuppressWildcards List<String> = emptyList()

    // Ad unit ids whose non-fallback MAX instances get back-to-back (B2B) disabled.
    // Extended by configureBackToBackForAdUnitIds via a reference swap.
    @Volatile
    private var backToBackDisabledAdUnitIds: @JvmSuppressWildcards List<String> = emptyList()

    // Ad unit ids whose fallback config mismatch has already been reported; the
    // warn fires at most once per ad unit per process.
    private val reportedFallbackMismatchAdUnitIds = ConcurrentHashMap<String, Boolean>()

    // Accessors for the ad unit order lists
    override val interstitialAdUnitOrderList: List<String> get() = _interstitialAdUnitOrderList
    override val rewardedAdUnitOrderList: List<String> get() = _rewardedAdUnitOrderList

    override fun configureApplovinAutoRetryForAdUnitIds(adUnits: List<String>) {
        // Compose a fresh immutable list — never mutate the input.
        autoRetryDisabledAdUnitIds = autoRetryDisabledAdUnitIds + adUnits.toList()
    }

    // The B2B counterpart of configureApplovinAutoRetryForAdUnitIds. Compose a fresh
    // immutable list — never mutate the input.
    override fun configureBackToBackForAdUnitIds(adUnits: List<String>) {
        backToBackDisabledAdUnitIds = backToBackDisabledAdUnitIds + adUnits.toList()
    }

    override fun setExtraParameter(
        adFormatType: GarsavanAdFormatType,
        adUnitId: String,
        key: String,
        value: String?,
    ) {
        // A null result means the value was buffered or dropped, and has already been logged.
        val instance = lookupOrBuffer(adFormatType, adUnitId, "setExtraParameter") { it.extra[key] = value }
            ?: return
        instance.setExtraParameter(key, value)
    }

    override fun setLocalExtraParameter(
        adFormatType: GarsavanAdFormatType,
        adUnitId: String,
        key: String,
        value: Any?,
    ) {
        val instance = lookupOrBuffer(adFormatType, adUnitId, "setLocalExtraParameter") { it.localExtra[key] = value }
            ?: return
        instance.setLocalExtraParameter(key, value)
    }

    // Values destined for instances (by id) that don't exist yet — handed to the
    // instance when it is created. Latest write per key wins.
    private class PendingParameters {
        val extra = LinkedHashMap<String, String?>()
        val localExtra = LinkedHashMap<String, Any?>()
    }

    // Guarded by the lock on the matching instance map, not by their own lock. Access them only
    // inside synchronized(interstitialInstances) or synchronized(rewardedInstances).
    private val pendingInterstitialParameters = HashMap<String, PendingParameters>()
    private val pendingRewardedParameters = HashMap<String, PendingParameters>()

    /**
     * Resolve the live instance for [adUnitId] in the [adFormatType] registry. On a miss in
     * holdout the value is buffered via [buffer] and `null` is returned, so the caller skips
     * the direct set. Buffering and the creation drain both run under the registry's lock.
     * Returns `null` with a warn for non-fullscreen formats, for LevelPlay, and outside
     * holdout (where any buffered values are cleared).
     */
    private fun lookupOrBuffer(
        adFormatType: GarsavanAdFormatType,
        adUnitId: String,
        caller: String,
        buffer: (PendingParameters) -> Unit,
    ): FullscreenAd? {
        // Route by the call's ad format so one format's parameters never reach the
        // other format's instance.
        val (registry, pending) = when (adFormatType) {
            GarsavanAdFormatType.INTER -> interstitialInstances to pendingInterstitialParameters
            GarsavanAdFormatType.REWARD -> rewardedInstances to pendingRewardedParameters
            GarsavanAdFormatType.BANNER, GarsavanAdFormatType.MREC -> {
                GarsavanLogger.warn(TAG, "$caller: $adFormatType is not a fullscreen format (adUnitId: $adUnitId)")
                return null
            }
        }
        // This check comes before the lock, so LevelPlay never buffers anything. Its instances
        // take no pending parameters either.
        if (mediationType == GarsavanMediationInfo.GarsavanMediationType.LevelPlay) {
            GarsavanLogger.warn(TAG, "$caller is not supported on LevelPlay; value for $adUnitId dropped (MET-13680)")
            return null
        }
        // Both the buffering here and the drain in createOrGetAdInstance lock the same instance
        // map. A value is therefore either buffered before the instance is created and handed to
        // it, or it finds the instance already present. It is never buffered after the drain. The
        // pending maps are plain HashMaps and are only touched under this lock.
        return synchronized(registry) {
            if (!configRepository.isHoldout) {
                // Clear anything buffered before this drop, so it can never be replayed
                // if holdout is later turned on in the same process.
                pending.clear()
                // This logs instead of throwing, so a setter call outside holdout is a no-op for
                // the caller.
                GarsavanLogger.warn(TAG, "$caller: publisher parameters are supported only in holdout; trial value for $adUnitId dropped")
                null
            } else {
                // On a hit the instance is returned and the caller sets the value after the lock
                // is released. On a miss the value is only buffered.
                registry[adUnitId] ?: run {
                    buffer(pending.getOrPut(adUnitId) { PendingParameters() })
                    GarsavanLogger.warn(
                        TAG,
                        "$caller: no $adFormatType instance for $adUnitId yet; buffered. Applied only if the SDK creates an holdout instance under this id; an unused unit's value may never apply (MET-13680)",
                    )
                    null
                }
            }
        }
    }

    /**
     * Warn once per ad unit, locally and to the remote debug log, when an ad unit elected
     * as the fallback is also in the auto-retry/B2B disable set.
     */
    private fun reportFallbackMismatchIfNeeded(adUnitId: String) {
        // putIfAbsent returns null only for the first caller per id. Later calls, and concurrent
        // callers that lose the race, return early, so each id warns at most once.
        if (reportedFallbackMismatchAdUnitIds.putIfAbsent(adUnitId, true) != null) return
        GarsavanLogger.warn(
            TAG,
            "Backend config mismatch: adUnit $adUnitId is elected as the fallback by " +
                "/fetchStrategy but is in the /init-derived auto-retry/B2B disable set \u2014 " +
                "/init and /fetchStrategy disagree on the fallback; backend should reconcile " +
                "(MET-12490)",
        )
        remoteDebugLog().warn(
            code = "fallback_mediation_config_mismatch",
            message = "Elected (/fetchStrategy) fallback is in the /init-derived " +
                "auto-retry/B2B disable set; /init and /fetchStrategy disagree on isFallback",
            attributes = mapOf("adUnitId" to adUnitId),
        )
    }

    /**
     * Keyed create-or-get for the per-ad-unit instance maps. The override bid floor key from
     * [configRepository]'s mediation settings is read once and applied to every unit.
     * [loadingStrategy] is used for logging only. Returns `null` when [adUnits] is empty.
     */
    override fun createOrGetAdInstance(
        adUnits: @JvmSuppressWildcards List<AdUnit>,
        adFormatType: GarsavanAdFormatType,
        placementFormat: GarsavanAdFormatType,
        loadingStrategy: String,
    ): List<FullscreenAd>? {
        // An empty input returns null rather than an empty list, so callers can tell that no units
        // were provided.
        if (adUnits.isEmpty()) {
            GarsavanLogger.warn(TAG, "No ad units provided for $loadingStrategy loading")
            return null
        }

        GarsavanLogger.info(TAG, "Loading for $adFormatType from placement format $placementFormat, has started ($loadingStrategy)")

        // This is read once per call, so every unit created in this batch gets the same key even
        // if the settings change mid-call. A null mediationSettings gives a null key.
        val mediationSettings = configRepository.mediationSettings
        val overrideBidFloorKey = mediationSettings?.overrideBidFloorKey

        return adUnits.map { adUnit ->
            // MAX only: a fallback ad unit that is also in the auto-retry/B2B disable set
            // indicates a backend config mismatch.
            if (
                mediationType == GarsavanMediationInfo.GarsavanMediationType.MAX &&
                adUnit.isFallback &&
                (adUnit.adUnitId in autoRetryDisabledAdUnitIds || adUnit.adUnitId in backToBackDisabledAdUnitIds)
            ) {
                // This only reports the mismatch. The unit is still created, and for a fallback
                // the auto-retry and B2B flags come out false.
                reportFallbackMismatchIfNeeded(adUnit.adUnitId)
            }
            when (adFormatType) {
                GarsavanAdFormatType.INTER ->
                    synchronized(interstitialInstances) {
                        interstitialInstances.getOrPut(adUnit.adUnitId) {
                            // getOrPut runs the lambda only when the id is absent, so the buffer
                            // is drained only when a new instance is created. Under the lock, that
                            // happens once per id.
                            createInterstitialAd(adUnit, overrideBidFloorKey, pendingInterstitialParameters.takeReplay(adUnit.adUnitId))
                        }
                    }
                GarsavanAdFormatType.REWARD ->
                    synchronized(rewardedInstances) {
                        rewardedInstances.getOrPut(adUnit.adUnitId) {
                            createRewardedAd(adUnit, overrideBidFloorKey, pendingRewardedParameters.takeReplay(adUnit.adUnitId))
                        }
                    }
                GarsavanAdFormatType.BANNER,
                GarsavanAdFormatType.MREC,
                -> throw IllegalStateException("$adFormatType ads are not supported as fullscreen ads")
            }
        }
    }

    /**
     * Remove and return the buffered parameters for [adUnitId], to be handed to the newly
     * created instance. Returns `null` when nothing is buffered or outside holdout.
     */
    private fun MutableMap<String, PendingParameters>.takeReplay(adUnitId: String): PendingParameters? {
        val pending = remove(adUnitId) ?: return null
        // The entry is removed before the holdout check, so a non-holdout creation still discards
        // stale buffered values rather than leaving them for a later one.
        if (!configRepository.isHoldout) return null // outside holdout buffered values are never replayed
        GarsavanLogger.info(
            TAG,
            "${pending.extra.size} extra / ${pending.localExtra.size} local extra buffered parameter(s) for $adUnitId handed to its instance; applied on first MAX touch (MET-13680)",
        )
        return pending
    }

    /**
     * Creates the interstitial instance for the configured mediation platform.
     */
    private fun createInterstitialAd(
        adUnit: AdUnit,
        overrideBidFloorKey: String?,
        pending: PendingParameters?,
    ): FullscreenAd = when (mediationType) {
        // Only MAX instances receive the reporters, the per-id provider and the replayed
        // parameters. The provider is wrapped so that each instance calls it with its own ad unit
        // id.
        GarsavanMediationInfo.GarsavanMediationType.MAX ->
            ApplovinInterstitialAd(
                adUnitId = adUnit.adUnitId,
                // Fallback units never get auto-retry disabled.
                disableAutoRetry = !adUnit.isFallback && adUnit.adUnitId in autoRetryDisabledAdUnitIds,
                // Fallback units never get back-to-back disabled.
                disableBackToBack = !adUnit.isFallback && adUnit.adUnitId in backToBackDisabledAdUnitIds,
                overrideBidFloor = adUnit.overrideBidFloor,
                overrideBidFloorKey = overrideBidFloorKey,
                bidFloor = adUnit.bidFloor,
                isFallback = adUnit.isFallback,
                context = context,
                reviewReporter = reviewReporter,
                expirationReporter = expirationReporter,
                adProvider = maxInterstitialProvider?.let { provider -> { provider(adUnit.adUnitId) } },
                initialExtraParameters = pending?.extra ?: emptyMap(),
                initialLocalExtraParameters = pending?.localExtra ?: emptyMap(),
            )
        // LevelPlay instances take no pending parameters, which matches lookupOrBuffer dropping
        // all values on LevelPlay.
        GarsavanMediationInfo.GarsavanMediationType.LevelPlay ->
            LevelPlayInterstitialAd(
                context = context,
                adUnitId = adUnit.adUnitId,
                bidFloor = adUnit.bidFloor,
                overrideBidFloor = adUnit.overrideBidFloor,
                isFallback = adUnit.isFallback,
                onCountryReceived = onCountryReceived,
            )
    }

    /** Rewarded-format twin of [createInterstitialAd]. */
    private fun createRewardedAd(
        adUnit: AdUnit,
        overrideBidFloorKey: String?,
        pending: PendingParameters?,
    ): FullscreenAd = when (mediationType) {
        GarsavanMediationInfo.GarsavanMediationType.MAX ->
            ApplovinRewardedAd(
                adUnitId = adUnit.adUnitId,
                // Rewarded shares the interstitial auto-retry predicate.
                disableAutoRetry = !adUnit.isFallback && adUnit.adUnitId in autoRetryDisabledAdUnitIds,
                // Rewarded shares the interstitial back-to-back predicate.
                disableBackToBack = !adUnit.isFallback && adUnit.adUnitId in backToBackDisabledAdUnitIds,
                overrideBidFloor = adUnit.overrideBidFloor,
                overrideBidFloorKey = overrideBidFloorKey,
                bidFloor = adUnit.bidFloor,
                isFallback = adUnit.isFallback,
                context = context,
                reviewReporter = reviewReporter,
                expirationReporter = expirationReporter,
                adProvider = maxRewardedProvider?.let { provider -> { provider(adUnit.adUnitId) } },
                initialExtraParameters = pending?.extra ?: emptyMap(),
                initialLocalExtraParameters = pending?.localExtra ?: emptyMap(),
            )
        GarsavanMediationInfo.GarsavanMediationType.LevelPlay ->
            LevelPlayRewardedAd(
                context = context,
                adUnitId = adUnit.adUnitId,
                bidFloor = adUnit.bidFloor,
                overrideBidFloor = adUnit.overrideBidFloor,
                isFallback = adUnit.isFallback,
                onCountryReceived = onCountryReceived,
            )
    }

    override fun newAdLoadId(): String = uniqueIdGenerator()

    /**
     * Loads [ad], logs the outcome and reports it through [trackAdSequentialCall].
     * Returns the ad on success and `null` on failure.
     */
    override suspend fun startLoadingAd(
        adFormatType: GarsavanAdFormatType,
        placementFormatType: GarsavanAdFormatType,
        ad: FullscreenAd,
        isHoldout: Boolean,
        adLoadId: String,
        requestId: String,
        trackAdSequentialCall: (ad: GarsavanAdInternal, adType: GarsavanAdFormatType, isHoldout: Boolean, failureReason: String) -> Unit,
    ): FullscreenAd? {
        // Publish the live consent snapshot on the ad instance immediately before loadAd.
        ad.consentSnapshot = consentSnapshotProvider()
        // The snapshot is assigned before this suspending call, so the load sees the consent
        // captured just now and not a value from an earlier load.
        val isSuccess = ad.loadAd(adLoadId, requestId)
        // The override floor is logged in preference to the regular floor whenever it is set.
        val bidFloorInfo = if (ad.overrideBidFloor != null) {
            "overrideBidFloor=${ad.overrideBidFloor}"
        } else {
            "bidFloor=${ad.bidFloor}"
        }
        return if (isSuccess) {
            // Latency is in milliseconds. For example, 1500 logs as 1.5s, and a null latency logs
            // as "null".
            val loadTime = ad.latency?.toDuration(DurationUnit.MILLISECONDS)
            GarsavanLogger.info(
                TAG,
                "Load success ($loadTime) $adFormatType ad from placement format $placementFormatType " +
                    "with adUnitId: ${ad.adUnitId} ($bidFloorInfo), cpm: ${ad.revenue?.times(1000)}",
            )
            // An empty failureReason marks the load as a success.
            trackAdSequentialCall(ad, placementFormatType, isHoldout, "")
            ad
        } else {
            val loadMsg =
                "Load failed $adFormatType ad from placement format $placementFormatType " +
                    "with adUnitId: ${ad.adUnitId} ($bidFloorInfo). Reason: ${ad.loadErrorMsg}"
            GarsavanLogger.info(TAG, loadMsg)
            // The full log message doubles as the failure reason, including the ad unit, the floor
            // and the SDK error text.
            trackAdSequentialCall(ad, placementFormatType, isHoldout, loadMsg)
            null
        }
    }

    /**
     * Find the ad with highest CPM.
     * Null revenue ranks as Double.MIN_VALUE; zero revenue falls back to the bid floor.
     * [adFormatType] is not used for the selection.
     */
    override fun findHighestCpmAd(
        adFormatType: GarsavanAdFormatType,
        loadedAds: List<FullscreenAd>,
    ): FullscreenAd? {
        // An empty list returns null before any selection runs.
        if (loadedAds.isEmpty()) return null

        // maxByOrNull keeps the first ad among equal ranks, so ties go to the earlier ad in
        // loadedAds.
        val highestRevenueAd = loadedAds.maxByOrNull { ad ->
            val revenue = ad.revenue ?: Double.MIN_VALUE
            // A zero revenue ranks by the bid floor instead. With revenues [null, 0.0, 0.004] and
            // a bid floor of 0.01 on the zero-revenue ad, that ad wins with a rank of 0.01.
            // Double.MIN_VALUE is the smallest positive Double, so a null revenue ranks below any
            // positive revenue or floor. It still ranks above a zero-revenue ad whose floor is
            // 0.0.
            if (revenue == 0.0) ad.bidFloor else revenue
        }

        // loadedAds is not empty here, so maxByOrNull has returned an ad.
        if (highestRevenueAd != null) {
            GarsavanLogger.info(
                TAG,
                "Selected ad ${highestRevenueAd.adUnitId} with revenue=${highestRevenueAd.revenue} and bidFloor=${highestRevenueAd.bidFloor}",
            )
        }

        return highestRevenueAd
    }

}
