package com.garsavan.ads.internal.adapter.applovin

import android.app.Activity
import android.content.Context
import androidx.annotation.VisibleForTesting
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxInterstitialAd
import com.garsavan.ads.GarsavanAdError
import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanAdWaterfallInfo
import com.garsavan.ads.toGarsavanAd
import com.garsavan.ads.internal.ConsentSnapshot
import com.garsavan.ads.internal.adapter.FullscreenAd
import com.garsavan.ads.internal.adapter.ShowEvent
import com.garsavan.internal.coroutines.DispatcherProvider
import com.garsavan.internal.util.GarsavanLogger
import java.util.Locale
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update

/**
 * AppLovin MAX implementation of [FullscreenAd] for interstitial ads.
 *
 * Wraps AppLovin's [MaxInterstitialAd] to provide a unified interface for loading and
 * controlling interstitial advertisements. Implements both [MaxAdListener] and
 * [MaxAdRevenueListener] to handle ad lifecycle events and revenue tracking.
 *
 * ## Lifecycle
 *
 *  * The underlying [MaxInterstitialAd] is built lazily on first use and reused for every load.
 *  * [destroy] cancels the [CoroutineScope] used to emit show events.
 *
 * ## Dependencies (injected via interface)
 *
 *  * [AppLovinAdReviewReporter]: manual ad review feedback reporting.
 *  * [AppLovinExpirationReporter]: timeout-expiry auto-reload telemetry capture.
 *  * [Context]: used to construct the AppLovin SDK ad.
 *
 * ## Thread Safety
 *
 * The consent snapshot and the latest ad / error info are `@Volatile`, and the load result is
 * published through a [MutableStateFlow]. [invalidationCount] is incremented atomically via
 * `MutableStateFlow.update`.
 *
 * @property adUnitId The ad unit ID for this interstitial instance.
 * @property disableAutoRetry When `true`, sets `disable_auto_retries` extra parameter.
 * @property overrideBidFloor Optional fixed floor price for the ad unit.
 * @property overrideBidFloorKey Parameter key for setting request-level bid floors.
 * @property bidFloor Calculated bid floor for auction ranking.
 * @property isFallback Whether this ad is a fallback ad.
 * @property reviewReporter Reporter for manual ad review feedback functionality.
 * @property expirationReporter Reporter for timeout-expiry auto-reload telemetry.
 */
internal class ApplovinInterstitialAd(
    override val adUnitId: String,
    internal val disableAutoRetry: Boolean,
    internal val disableBackToBack: Boolean = false,
    overrideBidFloor: Double?,
    private val overrideBidFloorKey: String? = null,
    bidFloor: Double,
    override val isFallback: Boolean = false,
    context: Context,
    private val reviewReporter: AppLovinAdReviewReporter? = null,
    private val expirationReporter: AppLovinExpirationReporter? = null,
    // Provides the SDK ad; when null a new MaxInterstitialAd is built.
    private val adProvider: (() -> MaxInterstitialAd)? = null,
    // Publisher extra / local-extra parameters applied once when the SDK ad is built.
    private var initialExtraParameters: Map<String, String?> = emptyMap(),
    private var initialLocalExtraParameters: Map<String, Any?> = emptyMap(),
) : FullscreenAd {

    /**
     * Mutable so updateBidFloor can change it. Logs, event payloads and expiry reports read it
     * when they fire.
     */
    override var overrideBidFloor: Double? = overrideBidFloor

    override var bidFloor: Double = bidFloor

    /**
     * Consent snapshot recorded for this ad. `@Volatile` so reads from other threads see
     * the latest value.
     */
    @Volatile
    override var consentSnapshot: ConsentSnapshot = ConsentSnapshot()

    /**
     * This listener and revenueCallback are the same ApplovinCallbacks object.
     */
    @VisibleForTesting
    val loadShowCallback: MaxAdListener

    @VisibleForTesting
    val revenueCallback: MaxAdRevenueListener

    init {
        // One listener object serves both the load/show and the revenue callbacks.
        val callbacks = ApplovinCallbacks()
        loadShowCallback = callbacks
        revenueCallback = callbacks
    }

    @Volatile
    private var maxAdInfo: MaxAd? = null

    @Volatile
    private var maxAdLoadErrorInfo: MaxError? = null

    @Volatile
    private var maxAdShowErrorInfo: MaxError? = null

    private val adFormatType = GarsavanAdFormatType.INTER
    /**
     * No replay or buffer is configured, so emit waits for current subscribers and drops the event
     * when nobody is collecting. Events fired before a caller starts collecting the returned flow
     * are lost.
     */
    private val showFlow = MutableSharedFlow<ShowEvent>()

    // Incremented whenever an expired ad's auto-reload fails.
    private val _invalidationCount = MutableStateFlow(0)
    override val invalidationCount: StateFlow<Int> = _invalidationCount.asStateFlow()

    /**
     * Any first access builds the SDK ad and wires its listeners, including isReady() and
     * toString(). Listeners and extra parameters are therefore in place before the first loadAd.
     */
    private val ad by lazy {
        // Built on first access, from adProvider when one is given.
        val factory = adProvider ?: { MaxInterstitialAd(adUnitId, context) }
        factory().also { interstitialAd ->
            interstitialAd.setListener(loadShowCallback)
            interstitialAd.setRevenueListener(revenueCallback)
            interstitialAd.setExpirationListener { expiredAd, reloadedAd ->
                GarsavanLogger.info(
                    TAG,
                    "onExpiredAdReloaded: ${interstitialAd.adUnitId} " +
                        "(revenue ${expiredAd.revenue} -> ${reloadedAd.revenue})",
                )
                // Keep the ad info in sync with the reloaded ad
                maxAdInfo = reloadedAd
                // Both ads are tagged with the current request and load ids and override floor,
                // which may have changed since the expired ad loaded.
                expirationReporter?.report(
                    adFormatType,
                    expiredAd.toGarsavanAdInternal(
                        _requestId,
                        _adLoadId,
                        overrideBidFloor,
                        adFormatType.name,
                    ).toGarsavanAd(),
                    reloadedAd.toGarsavanAdInternal(
                        _requestId,
                        _adLoadId,
                        overrideBidFloor,
                        adFormatType.name,
                    ).toGarsavanAd(),
                )
            }
            // Configure ad settings from constructor parameters
            if (disableAutoRetry) {
                // If auto retry is disabled, adjust the ad settings accordingly
                interstitialAd.setExtraParameter("disable_auto_retries", "true")
            }
            // These two keys are the ones warnIfGarsavanManagedKey checks, and only when the
            // matching flag is on.
            if (disableBackToBack) {
                // If back to back ads are disabled, adjust the ad settings accordingly.
                interstitialAd.setExtraParameter("disable_back_to_back", "true")
            }
            // The review listener is registered only when a reporter is supplied.
            reviewReporter?.let { reporter ->
                interstitialAd.setAdReviewListener { creativeId, maxAd ->
                    reporter.report(
                        creativeId,
                        maxAd.toGarsavanAdInternal(
                            requestId = requestId,
                            adLoadId = adLoadId,
                        ),
                    )
                }
            }
            // Apply publisher extra / local-extra parameters before the first load.
            applyInitialParameters(interstitialAd)
        }
    }

    /**
     * Tracks whether the SDK ad currently holds a floor written by loadAd.
     */
    private var hasAppliedOverrideBidFloor = false

    private val _loadState = MutableStateFlow<Boolean?>(null)

    // Cancelled in `destroy()`.
    private val scope = CoroutineScope(DispatcherProvider().unconfined)

    private var _requestId: String = ""
    override val requestId: String get() = _requestId

    private var _adLoadId: String = ""
    override val adLoadId: String get() = _adLoadId

    override val revenue: Double? get() = maxAdInfo?.revenue
    override val networkName: String? get() = maxAdInfo?.networkName
    override val placementTag: String? get() = maxAdInfo?.placement
    override val adFormat: String get() = adFormatType.name
    override val creativeId: String? get() = maxAdInfo?.creativeId
    /**
     * When no ad is loaded, this falls back to the latency of the last load error.
     */
    override val latency: Long? get() = maxAdInfo?.requestLatencyMillis ?: maxAdLoadErrorInfo?.requestLatencyMillis

    /**
     * A blank network placement is reported as null.
     */
    override val networkPlacement: String? get() = maxAdInfo?.networkPlacement?.ifBlank { null }

    /**
     * A blank revenue precision is reported as null.
     */
    override val revenuePrecision: String? get() = maxAdInfo?.revenuePrecision?.ifBlank { null }

    override val waterfallInfo: GarsavanAdWaterfallInfo?
        get() {
            // Returns null when no ad is loaded or the ad has no waterfall.
            val info = maxAdInfo?.waterfall ?: return null
            return info.toGarsavanWaterfallInfo()
        }

    override val loadErrorMsg: String?
        get() = maxAdLoadErrorInfo?.let {
            "${it.message}. Latency ${it.requestLatencyMillis.toDuration(DurationUnit.MILLISECONDS)}"
        }

    override val loadError: GarsavanAdError?
        get() = maxAdLoadErrorInfo?.toGarsavanAdError(adUnitId)

    override val showErrorMsg: String?
        get() = maxAdShowErrorInfo?.message

    /**
     * Checks if the ad is ready to be displayed.
     *
     * @return `true` if the underlying SDK ad reports that it is ready.
     */
    override val isReady: Boolean get() = ad.isReady

    /**
     * Loads an ad from the network.
     *
     * Clears the previous ad and error info, applies or clears the request-level bid floor,
     * and waits for the next load result.
     *
     * @param adLoadId Unique identifier for this specific load attempt.
     * @param requestId Request identifier for tracking auction requests.
     * @return `true` if the ad loaded successfully, `false` otherwise.
     */
    override suspend fun loadAd(adLoadId: String, requestId: String): Boolean {
        // The reset must come before ad.loadAd(). Here null means "no result yet for this load",
        // which onAdLoadFailed uses to tell a first-load failure from a failed expiry auto-reload.
        _loadState.value = null
        maxAdInfo = null
        maxAdLoadErrorInfo = null
        maxAdShowErrorInfo = null
        _requestId = requestId
        _adLoadId = adLoadId

        // Set bid floor per request level
        if (overrideBidFloorKey != null) {
            if (overrideBidFloor != null) {
                GarsavanLogger.info(TAG, "Setting request level bid floor for ${ad.adUnitId} ($overrideBidFloorKey=$overrideBidFloor)")
                // Locale.ROOT keeps a dot as the decimal separator whatever the device locale is.
                // For example, 1.5 becomes "1.50" and 2.0 becomes "2.00".
                val formatted = "%.2f".format(Locale.ROOT, overrideBidFloor)
                ad.setExtraParameter(overrideBidFloorKey, formatted)
                hasAppliedOverrideBidFloor = true
            } else if (hasAppliedOverrideBidFloor) {
                ad.setExtraParameter(overrideBidFloorKey, null)
                hasAppliedOverrideBidFloor = false
            }
        }

        ad.loadAd()
        // Suspends until a load callback publishes a non-null result for this load. Because the
        // state was reset to null first, a true/false left over from the previous load is never
        // returned here.
        return _loadState.filterNotNull().first()
    }

    override fun showAd(
        activity: Activity,
        placementId: String?,
        customData: String?,
    ): SharedFlow<ShowEvent> {
        // Every call returns a view of the same shared flow, so a collector sees events from any
        // show on this instance.
        ad.showAd(placementId, customData, activity)
        return showFlow.asSharedFlow()
    }

    override fun destroy() {
        // Only the event scope is cancelled, so show events arriving afterwards are no longer
        // emitted. The SDK ad is not touched here.
        scope.cancel()
    }

    override fun setExtraParameter(key: String, value: String?) {
        warnIfGarsavanManagedKey(key)
        ad.setExtraParameter(key, value)
    }

    override fun setLocalExtraParameter(key: String, value: Any?) {
        ad.setLocalExtraParameter(key, value)
    }

    override fun updateBidFloor(bidFloor: Double, overrideBidFloor: Double?) {
        // Read at event time (getBidFloorInfo); the SDK floor key is applied per load in loadAd.
        this.bidFloor = bidFloor
        this.overrideBidFloor = overrideBidFloor
    }

    override fun toString(): String {
        return "ApplovinInterstitialAd(adUnitId='$adUnitId', revenue=$revenue, networkName='$networkName', adFormat='$adFormat', isReady=$isReady)"
    }

    /**
     * Applies the publisher extra / local-extra parameters captured from ad-unit creation
     * params onto the freshly-built SDK ad, then clears them.
     *
     * Runs inside the `ad` lazy initializer, so the SDK writes go straight to [max].
     */
    private fun applyInitialParameters(max: MaxInterstitialAd) {
        // With both maps empty there is nothing to apply or clear.
        if (initialExtraParameters.isEmpty() && initialLocalExtraParameters.isEmpty()) return
        GarsavanLogger.info(
            TAG,
            "Applying ${initialExtraParameters.size} extra / ${initialLocalExtraParameters.size} " +
                "local extra pre-create parameter(s) to $adUnitId (MET-13680)",
        )
        // Every key is checked for a collision before it is written. A publisher value written
        // here can still be replaced later, because loadAd writes the floor key on each load that
        // has an override floor.
        initialExtraParameters.forEach { (key, value) ->
            warnIfGarsavanManagedKey(key)
            max.setExtraParameter(key, value)
        }
        initialLocalExtraParameters.forEach { (key, value) ->
            max.setLocalExtraParameter(key, value)
        }
        // One-shot: drop the init-only state.
        initialExtraParameters = emptyMap()
        initialLocalExtraParameters = emptyMap()
    }

    /** Warns when a publisher extra parameter collides with a key Garsavan sets itself. */
    private fun warnIfGarsavanManagedKey(key: String) {
        // A floor-key collision produces a single warning, and the flag checks below are skipped.
        if (overrideBidFloorKey != null && key == overrideBidFloorKey) {
            GarsavanLogger.warn(
                TAG,
                "Publisher extra parameter '$key' collides with Garsavan's request-level bid floor " +
                    "for $adUnitId; Garsavan overwrites it on loads with a configured floor",
            )
            return
        }
        // Warns only when this class sets the same key itself, since that flag is on.
        val conflicts = (key == "disable_auto_retries" && disableAutoRetry) ||
            (key == "disable_back_to_back" && disableBackToBack)
        if (conflicts) {
            GarsavanLogger.warn(
                TAG,
                "Publisher extra parameter '$key' collides with Garsavan's per-unit configuration " +
                    "for $adUnitId — last writer wins (MET-13680)",
            )
        }
    }

    /** Bid-floor suffix built at log time, since [overrideBidFloor]/[bidFloor] can change after construction. */
    private fun getBidFloorInfo(): String = overrideBidFloor?.let { " (overrideBidFloor=$it)" }
        ?: " (bidFloor=$bidFloor)"

    companion object {
        private const val TAG = "ApplovinInterstitialAd"
    }

    /**
     * Internal implementation of AppLovin ad listeners.
     *
     * Handles ad lifecycle events (loaded, failed, displayed, clicked, hidden) and
     * revenue tracking. Maintains the latest ad info and error states for external queries.
     */
    private inner class ApplovinCallbacks : MaxAdListener, MaxAdRevenueListener {
        override fun onAdLoaded(maxAd: MaxAd) {
            GarsavanLogger.info(TAG, "onAdLoaded: $adUnitId" + getBidFloorInfo())
            // The ad info is stored before the state is set to true, so a caller resumed by loadAd
            // already sees the new revenue, network and creative values.
            maxAdInfo = maxAd
            _loadState.value = true
        }

        /**
         * Inside this method, adUnitId is the callback parameter, not the class property.
         */
        override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
            GarsavanLogger.info(TAG, "onAdLoadFailed: $adUnitId" + getBidFloorInfo() + ", error: ${error.message}")
            maxAdLoadErrorInfo = error
            // A non-null state means this load already produced a result, so a later failure is
            // counted as an auto-reload failure rather than as the load's outcome.
            val wasLoadedBefore = _loadState.value != null
            _loadState.value = false
            // If a result was already published for this load, this failure comes from an expired ad's auto-reload
            if (wasLoadedBefore) {
                GarsavanLogger.warn(TAG, "Expired ad auto-reload failed for $adUnitId, signaling invalidation")
                _invalidationCount.update { it + 1 }
            }
        }

        override fun onAdDisplayFailed(maxAd: MaxAd, error: MaxError) {
            GarsavanLogger.info(TAG, "onAdDisplayFailed: $adUnitId" + getBidFloorInfo() + ", error: ${error.message}")
            maxAdShowErrorInfo = error
            // emit is a suspend function and the SDK callbacks are not, so each event is emitted
            // from a coroutine in scope.
            scope.launch {
                showFlow.emit(
                    ShowEvent.Failed(
                        maxAd.toGarsavanAdInternal(requestId, adLoadId, overrideBidFloor),
                        error.toGarsavanAdError(adUnitId),
                    ),
                )
            }
        }

        override fun onAdDisplayed(maxAd: MaxAd) {
            GarsavanLogger.info(TAG, "onAdDisplayed: $adUnitId" + getBidFloorInfo())
            // The displayed ad replaces the stored info, so the getters reflect what was shown.
            maxAdInfo = maxAd
            scope.launch { showFlow.emit(ShowEvent.Success(maxAd.toGarsavanAdInternal(requestId, adLoadId, overrideBidFloor))) }
        }

        override fun onAdClicked(maxAd: MaxAd) {
            GarsavanLogger.info(TAG, "onAdClicked: $adUnitId" + getBidFloorInfo())
            scope.launch {
                showFlow.emit(ShowEvent.Clicked(maxAd.toGarsavanAdInternal(requestId, adLoadId, overrideBidFloor)))
            }
        }

        override fun onAdHidden(maxAd: MaxAd) {
            GarsavanLogger.info(TAG, "onAdHidden: $adUnitId" + getBidFloorInfo())
            // Ad info and load state are left untouched here; the next loadAd resets them.
            scope.launch {
                showFlow.emit(ShowEvent.Hidden(maxAd.toGarsavanAdInternal(requestId, adLoadId, overrideBidFloor)))
            }
        }

        override fun onAdRevenuePaid(maxAd: MaxAd) {
            GarsavanLogger.info(TAG, "onAdRevenuePaid: $adUnitId" + getBidFloorInfo() + ", revenue=${maxAd.revenue}")
            scope.launch {
                showFlow.emit(
                    ShowEvent.Revenue(maxAd.toGarsavanAdInternal(requestId, adLoadId, overrideBidFloor)),
                )
            }
        }
    }
}
