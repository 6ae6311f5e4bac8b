/*
 * Adapts a LevelPlay interstitial to the FullscreenAd contract. loadAd resets per-load state and
 * suspends until a listener callback sets _loadState to true or false. showAd registers an
 * impression listener and returns a shared flow that the display, click, close and impression
 * callbacks feed, each through a coroutine on the unconfined scope. Callbacks write the volatile
 * adInfo and error fields that the public getters read. The request and load IDs set by loadAd are
 * attached to every event built afterward, and destroy removes the impression listener and cancels
 * the scope.
 */
package com.garsavan.ads.internal.adapter.levelplay

import android.app.Activity
import android.content.Context
import com.garsavan.ads.GarsavanAdError
import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanAdWaterfallInfo
import com.garsavan.ads.internal.ConsentSnapshot
import com.garsavan.ads.internal.adapter.FullscreenAd
import com.garsavan.ads.internal.adapter.ShowEvent
import com.garsavan.internal.coroutines.DispatcherProvider
import com.garsavan.internal.util.GarsavanLogger
import com.unity3d.mediation.LevelPlay
import com.unity3d.mediation.LevelPlayAdError
import com.unity3d.mediation.LevelPlayAdInfo
import com.unity3d.mediation.impression.LevelPlayImpressionData
import com.unity3d.mediation.impression.LevelPlayImpressionDataListener
import com.unity3d.mediation.interstitial.LevelPlayInterstitialAd as LevelPlayInterstitial
import com.unity3d.mediation.interstitial.LevelPlayInterstitialAdListener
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

/**
 * [FullscreenAd] adapter wrapping [com.unity3d.mediation.interstitial.LevelPlayInterstitialAd].
 * Extra-parameter methods are not supported and log a warning on every call.
 *
 * @property [consentSnapshot] Latest consent snapshot for this ad.
 * @property [requestId] Waterfall request ID. Set by loadAd().
 * @property [adLoadId] Load ID for the current load cycle. Set by loadAd().
 *
 * ```
 * loadAd()
 *    │
 *    ├─ onAdLoaded ──► notifyCountry(info, callback) ──► _loadState = true
 *    └─ onAdLoadFailed ──► levelPlayLoadError = error ──► _loadState = false
 *
 * showAd(activity)
 *    ├─ impressionDataListener ──► matches adUnitId ──► Revenue event
 *    ├─ onAdDisplayed ──► Success
 *    ├─ onAdDisplayFailed ──► Failed
 *    ├─ onAdClicked ──► Clicked
 *    └─ onAdClosed ──► removes impressionDataListener ──► Hidden
 * ```
 */
internal class LevelPlayInterstitialAd(
    private val context: Context,
    override val adUnitId: String,
    override var bidFloor: Double,
    override var overrideBidFloor: Double? = null,
    override val isFallback: Boolean = false,
    private val adProvider: () -> LevelPlayInterstitial = {
        if (overrideBidFloor != null) {
            // The default lambda reads the constructor argument, so a later updateBidFloor does
            // not change the floor put into this config.
            val config = LevelPlayInterstitial.Config.Builder()
                .setBidFloor(overrideBidFloor).build()
            LevelPlayInterstitial(adUnitId, config)
        } else {
            // With no override floor, the ad is built from the unit ID alone.
            LevelPlayInterstitial(adUnitId)
        }
    },
    private val onCountryReceived: ((String) -> Unit)? = null,
    private val addImpressionListener: (LevelPlayImpressionDataListener) -> Unit = LevelPlay::addImpressionDataListener,
    private val removeImpressionListener: (LevelPlayImpressionDataListener) -> Unit = LevelPlay::removeImpressionDataListener,
) : FullscreenAd {

    companion object {
        /**
         * Log tag used only by the two extra-parameter warnings.
         */
        private const val TAG = "LevelPlayInterstitialAd"
    }

    // Volatile, so a write made on one thread is visible to reads on another.
    @Volatile override var consentSnapshot: ConsentSnapshot = ConsentSnapshot()
    // Computed on each read, so it works even though adFormatType is declared below it.
    override val adFormat: String get() = adFormatType.name

    private val adFormatType = GarsavanAdFormatType.INTER

    // Per-instance stream of show events
    internal val showFlow: MutableSharedFlow<ShowEvent> = MutableSharedFlow()

    // With the unconfined dispatcher, each launched emit starts on the thread that ran the
    // LevelPlay callback and moves off it only if it suspends.
    private val scope: CoroutineScope = CoroutineScope(DispatcherProvider().unconfined)

    // null = pending, true = loaded, false = load failed
    private val _loadState = MutableStateFlow<Boolean?>(null)

    // Never changes, always 0
    override val invalidationCount: StateFlow<Int> = MutableStateFlow(0).asStateFlow()

    // Written by the load, display, close and info-changed callbacks, and read by the revenue,
    // network, creative and precision getters.
    @Volatile private var adInfo: LevelPlayAdInfo? = null
    // Set only by onAdLoadFailed and cleared at the start of each loadAd.
    @Volatile private var levelPlayLoadError: LevelPlayAdError? = null
    @Volatile private var showError: LevelPlayAdError? = null

    // Set by loadAd() to correlate this ad with the waterfall request
    internal var _requestId: String = ""

    /** Load ID for the current load cycle. Set by loadAd() alongside [requestId]. */
    internal var _adLoadId: String = ""

    // Empty until the first loadAd call.
    override val requestId: String get() = _requestId

    override val adLoadId: String get() = _adLoadId

    // The new overrideBidFloor is used by events built after this call, but not by an ad object
    // that already exists.
    override fun updateBidFloor(bidFloor: Double, overrideBidFloor: Double?) {
        this.bidFloor = bidFloor
        this.overrideBidFloor = overrideBidFloor
    }

    // Created on first use, with this adapter's listener attached
    private val interstitialAd by lazy {
        // The first access from loadAd, showAd, isReady or toString creates the ad object, and the
        // listener is attached before any load or show can run.
        adProvider().apply { setListener(createListener()) }
    }

    private val impressionDataListener = object : LevelPlayImpressionDataListener {
        override fun onImpressionSuccess(impressionData: LevelPlayImpressionData) {
            // Only process impressions that match this ad unit
            if (impressionData.mediationAdUnitId != adUnitId) return
            // Removing the listener after the first matching impression means each registration
            // yields at most one Revenue event.
            removeImpressionListener(this)
            scope.launch {
                // showFlow has no replay or buffer, so this emit waits for every current collector
                // and the event is lost if nobody is collecting.
                showFlow.emit(
                    ShowEvent.Revenue(
                        impressionData.toGarsavanAdInternal(
                            _requestId, _adLoadId, adFormat, overrideBidFloor
                        )
                    )
                )
            }
        }
    }

    // MARK: - Public Properties

    override val revenue: Double? get() = adInfo?.revenue
    override val networkName: String? get() = adInfo?.adNetwork
    override val placementTag: String? get() = null
    override val creativeId: String? get() = adInfo?.creativeId
    override val latency: Long? get() = null
    override val networkPlacement: String? get() = null
    // A blank precision string is reported as null.
    override val revenuePrecision: String? get() = adInfo?.precision?.ifBlank { null }
    override val waterfallInfo: GarsavanAdWaterfallInfo? get() = null
    // Reading this can create the ad object if it does not exist yet.
    override val isReady: Boolean get() = interstitialAd.isAdReady
    override val loadErrorMsg: String? get() = levelPlayLoadError?.errorMessage
    override val loadError: GarsavanAdError? get() = levelPlayLoadError?.toGarsavanAdError(adUnitId)
    override val showErrorMsg: String? get() = showError?.errorMessage

    // MARK: - Lifecycle

    override suspend fun loadAd(adLoadId: String, requestId: String): Boolean {
        // Resetting to null makes first() wait for this cycle's callback. Without it, a previous
        // false would make a new loadAd return false at once.
        _loadState.value = null
        adInfo = null
        levelPlayLoadError = null
        showError = null
        // The IDs are stored before loading, so later callbacks tag events with this cycle's
        // values.
        _requestId = requestId
        _adLoadId = adLoadId
        interstitialAd.loadAd()
        // Returns true after onAdLoaded and false after onAdLoadFailed, and suspends until one of
        // them runs.
        return _loadState.filterNotNull().first()
    }

    override fun showAd(activity: Activity, placementId: String?, customData: String?): SharedFlow<ShowEvent> {
        // Registered per show; removed on the matching impression, on close, on a failed show, or
        // in destroy.
        addImpressionListener(impressionDataListener)
        // customData is not passed to LevelPlay.
        interstitialAd.showAd(activity, placementId)
        // Every call returns a view of the same per-instance flow, so collectors from an earlier
        // show also receive later events.
        return showFlow.asSharedFlow()
    }

    override fun destroy() {
        removeImpressionListener(impressionDataListener)
        // After cancellation, launches from later callbacks do not run, so no further events are
        // emitted.
        scope.cancel()
    }

    // MARK: - Capability stubs

    override fun setExtraParameter(key: String, value: String?) {
        // The key and value are dropped and only the warning is logged.
        GarsavanLogger.warn(TAG, "setExtraParameter is not supported on LevelPlay; '$key' dropped for $adUnitId")
    }

    override fun setLocalExtraParameter(key: String, value: Any?) {
        GarsavanLogger.warn(TAG, "setLocalExtraParameter is not supported on LevelPlay; '$key' dropped for $adUnitId")
    }

    // MARK: - Debug

    override fun toString(): String {
        // Reading isReady here can create the ad object.
        return "LevelPlayInterstitialAd(adUnitId='$adUnitId', revenue=$revenue, networkName='$networkName', adFormat='$adFormat', isReady=$isReady)"
    }

    // MARK: - Private Helpers

    private fun createListener() = object : LevelPlayInterstitialAdListener {
        override fun onAdLoaded(info: LevelPlayAdInfo) {
            // adInfo is set before _loadState is, so a resumed loadAd already sees the loaded
            // revenue and network.
            adInfo = info
            // The country is passed to onCountryReceived when that callback is set.
            info.notifyCountry(onCountryReceived)
            _loadState.value = true
        }

        override fun onAdLoadFailed(error: LevelPlayAdError) {
            // The error is stored before signalling false, so loadError is readable once loadAd
            // returns.
            levelPlayLoadError = error
            _loadState.value = false
        }

        override fun onAdDisplayed(info: LevelPlayAdInfo) {
            // Stores the display-time info, so the getters reflect the shown ad.
            adInfo = info
            scope.launch {
                showFlow.emit(
                    ShowEvent.Success(
                        info.toGarsavanAdInternal(
                            _requestId, _adLoadId, adFormat, overrideBidFloor
                        )
                    )
                )
            }
        }

        override fun onAdDisplayFailed(error: LevelPlayAdError, info: LevelPlayAdInfo) {
            // Kept for showErrorMsg. Unlike the load error, it is cleared only by the next loadAd.
            showError = error
            // No impression or close follows a failed show.
            removeImpressionListener(impressionDataListener)
            scope.launch {
                showFlow.emit(
                    ShowEvent.Failed(
                        garsavanAd = info.toGarsavanAdInternal(
                            _requestId, _adLoadId, adFormat, overrideBidFloor
                        ),
                        error = error.toGarsavanAdError(adUnitId),
                    )
                )
            }
        }

        override fun onAdClicked(info: LevelPlayAdInfo) {
            // A click does not update adInfo. It only emits a Clicked event built from the
            // callback's info.
            scope.launch {
                showFlow.emit(
                    ShowEvent.Clicked(
                        info.toGarsavanAdInternal(
                            _requestId, _adLoadId, adFormat, overrideBidFloor
                        )
                    )
                )
            }
        }

        override fun onAdClosed(info: LevelPlayAdInfo) {
            adInfo = info
            // Removing the listener here stops a later impression from another show of the same
            // unit from being reported by this adapter.
            removeImpressionListener(impressionDataListener)
            scope.launch {
                showFlow.emit(
                    ShowEvent.Hidden(
                        info.toGarsavanAdInternal(
                            _requestId, _adLoadId, adFormat, overrideBidFloor
                        )
                    )
                )
            }
        }

        override fun onAdInfoChanged(info: LevelPlayAdInfo) {
            // Updates only the stored info and emits no event.
            adInfo = info
        }
    }
}
