/*
 * Adapts a LevelPlay rewarded ad to the FullscreenAd contract by turning SDK listener callbacks
 * into a suspending load result and a stream of show events. loadAd clears the previous attempt's
 * state, starts the SDK load, then waits until the load callback writes true or false into
 * _loadState. showAd registers a global impression listener, starts the SDK show and hands back
 * showFlow, which the display, click, reward, close and failure callbacks, plus the impression
 * listener's Revenue, feed through coroutines on a shared scope. The latest LevelPlayAdInfo is
 * stored by the load, display, close and info-changed callbacks, and the metadata getters read
 * from it. destroy removes the impression listener and cancels the scope that does the emitting.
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
import com.unity3d.mediation.rewarded.LevelPlayReward
import com.unity3d.mediation.rewarded.LevelPlayRewardedAdListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import com.unity3d.mediation.rewarded.LevelPlayRewardedAd as LevelPlayRewardedAdSdk

/**
 * Wrapper for LevelPlay mediation SDK Rewarded ad.
 *
 * Owns a per-placement [LevelPlayRewardedAdSdk] instance (from the LevelPlay SDK). Exposes unified
 * load/show API via hot-state pattern: [loadAd] suspends until success/fail,
 * [showAd] returns [SharedFlow] of [ShowEvent].
 *
 * Revenue events come from the LevelPlay [impressionDataListener]. Metadata populated from
 * [LevelPlayAdInfo] once available after load. Impression listener is added on show and removed
 * on close/failed show/destroy.
 *
 * @param context Android context.
 * @param adUnitId Ad unit ID (LevelPlay mediation ad unit ID).
 * @param bidFloor Bid floor value.
 * @param adProvider Creates the LevelPlay ad instance; injectable for unit tests.
 */
internal class LevelPlayRewardedAd(
    private val context: Context,
    override val adUnitId: String,
    override var bidFloor: Double,
    override var overrideBidFloor: Double? = null,
    override val isFallback: Boolean = false,
    private val adProvider: () -> LevelPlayRewardedAdSdk = {
        overrideBidFloor?.let { floor ->
            // Override floor set: pass it to the SDK via the config Builder.
            val config = LevelPlayRewardedAdSdk.Config.Builder()
                .setBidFloor(floor)
                .build()
            // The provider is invoked only once per wrapper, through the lazy rewardedAd, so the
            // SDK instance is built the first time that property is touched.
            LevelPlayRewardedAdSdk(adUnitId, config)
        } ?: LevelPlayRewardedAdSdk(adUnitId)
    },
    private val onCountryReceived: ((String) -> Unit)? = null,
    private val addImpressionListener: (LevelPlayImpressionDataListener) -> Unit =
        { LevelPlay.addImpressionDataListener(it) },
    private val removeImpressionListener: (LevelPlayImpressionDataListener) -> Unit =
        { LevelPlay.removeImpressionDataListener(it) },
) : FullscreenAd {
    /** No auto-invalidation for LevelPlay. */
    override val invalidationCount: StateFlow<Int> = MutableStateFlow(0).asStateFlow()

    companion object {
        private const val TAG = "LevelPlayRewardedAd"
    }

    private val adFormatType = GarsavanAdFormatType.REWARD

    // No replay or buffer: events emitted while nobody collects are lost, and with collectors each
    // emit suspends until they all receive it. One flow is shared by every show of this wrapper.
    internal val showFlow = MutableSharedFlow<ShowEvent>()
    // Listener callbacks emit through this scope so the SDK callback itself never suspends; once
    // destroy cancels it, launched emissions no longer run.
    private val scope = CoroutineScope(DispatcherProvider().unconfined)

    // Three states: null means a load is pending, true means loaded, false means failed; loadAd
    // waits for the first non-null value.
    private val _loadState = MutableStateFlow<Boolean?>(null)

    // Lazy: instantiated and listener attached on first access.
    private val rewardedAd: LevelPlayRewardedAdSdk by lazy {
        // The first read of rewardedAd can come from loadAd, showAd, isReady or toString, and
        // whichever comes first builds the instance and attaches the listener exactly once.
        adProvider().apply { setListener(createListener()) }
    }

    // These @Volatile fields are written from SDK callbacks and read by callers that may run on
    // other threads.
    @Volatile
    private var adInfo: LevelPlayAdInfo? = null

    @Volatile
    private var levelPlayLoadError: LevelPlayAdError? = null

    @Volatile
    private var showError: LevelPlayAdError? = null

    @Volatile
    override var consentSnapshot: ConsentSnapshot = ConsentSnapshot()

    // Set via loadAd; propagated to all GarsavanAdInternal emissions.
    internal var _requestId: String = ""

    override val requestId: String get() = _requestId

    // Set via loadAd.
    internal var _adLoadId: String = ""

    override val adLoadId: String get() = _adLoadId

    // The impression listener is registered globally with LevelPlay, so it ignores impressions for
    // other ad units and unregisters itself on the first match, giving at most one Revenue per
    // registration.
    private val impressionDataListener = object : LevelPlayImpressionDataListener {
        override fun onImpressionSuccess(impressionData: LevelPlayImpressionData) {
            if (impressionData.mediationAdUnitId != adUnitId) return
            removeImpressionListener(this)
            scope.launch {
                showFlow.emit(
                    ShowEvent.Revenue(
                        impressionData.toGarsavanAdInternal(
                            _requestId,
                            _adLoadId,
                            adFormatType.name,
                            overrideBidFloor,
                        ),
                    ),
                )
            }
        }
    }

    // All of these getters return null until a load succeeds, and again right after loadAd clears
    // adInfo for a new attempt.
    override val revenue: Double? get() = adInfo?.revenue
    override val networkName: String? get() = adInfo?.adNetwork
    override val creativeId: String? get() = adInfo?.creativeId
    override val adFormat: String get() = adFormatType.name
    override val latency: Long? get() = null
    override val placementTag: String? get() = null
    override val networkPlacement: String? get() = null
    override val waterfallInfo: GarsavanAdWaterfallInfo? get() = null
    // A blank precision string becomes null, as a missing one does.
    override val revenuePrecision: String?
        get() = adInfo?.precision?.takeIf { it.isNotBlank() }

    // Only the fields change; later events report the new overrideBidFloor because each emission
    // reads the property when it runs.
    override fun updateBidFloor(bidFloor: Double, overrideBidFloor: Double?) {
        this.bidFloor = bidFloor
        this.overrideBidFloor = overrideBidFloor
    }
    // Reading this can build the SDK instance if nothing has touched rewardedAd yet.
    override val isReady: Boolean get() = rewardedAd.isAdReady
    override val loadErrorMsg: String? get() = levelPlayLoadError?.errorMessage
    override val loadError: GarsavanAdError?
        get() = levelPlayLoadError?.toGarsavanAdError(adUnitId)
    override val showErrorMsg: String? get() = showError?.errorMessage

    // Every result from the previous attempt is cleared before the SDK load starts, so first()
    // cannot return a stale true or false. If the callback fires during rewardedAd.loadAd(), the
    // state is already set and first() returns at once; if no callback ever fires, this suspends
    // until the caller is cancelled. Example: after a failed load the state goes false, then null,
    // then waits for the new result.
    override suspend fun loadAd(adLoadId: String, requestId: String): Boolean {
        _loadState.value = null
        adInfo = null
        levelPlayLoadError = null
        showError = null
        _requestId = requestId
        _adLoadId = adLoadId
        rewardedAd.loadAd()
        return _loadState.filterNotNull().first()
    }

    override fun showAd(
        activity: Activity,
        placementId: String?,
        customData: String?,
    ): SharedFlow<ShowEvent> {
        // The listener is registered before the show starts so an impression reported during the
        // show is not missed.
        addImpressionListener(impressionDataListener)
        // LevelPlay has no per-event customData support; intentionally dropped.
        rewardedAd.showAd(activity, placementId)
        // Callers have to start collecting promptly, because showFlow does not replay events
        // emitted earlier.
        return showFlow.asSharedFlow()
    }

    // After this, callbacks can still update adInfo and the error fields, but their launched
    // emissions no longer reach showFlow.
    override fun destroy() {
        // Best-effort removal.
        removeImpressionListener(impressionDataListener)
        scope.cancel()
    }

    // Both extra-parameter setters only log a warning; nothing is stored or passed on to
    // LevelPlay.
    override fun setExtraParameter(key: String, value: String?) {
        GarsavanLogger.warn(TAG, "setExtraParameter is not supported on LevelPlay; '$key' dropped for $adUnitId")
    }
    override fun setLocalExtraParameter(key: String, value: Any?) {
        GarsavanLogger.warn(TAG, "setLocalExtraParameter is not supported on LevelPlay; '$key' dropped for $adUnitId")
    }

    // Because isReady is included, calling toString can build the SDK instance.
    override fun toString(): String =
        "LevelPlayRewardedAd(adUnitId='$adUnitId', revenue=$revenue, networkName='$networkName', " +
            "adFormat='$adFormat', isReady=$isReady)"

    private fun createListener() = object : LevelPlayRewardedAdListener {
        override fun onAdLoaded(adInfo: LevelPlayAdInfo) {
            // adInfo is stored before _loadState becomes true, so the metadata getters already
            // have data when loadAd resumes.
            this@LevelPlayRewardedAd.adInfo = adInfo
            adInfo.notifyCountry(onCountryReceived)
            _loadState.value = true
        }

        // The error is stored before the state becomes false, so loadError and loadErrorMsg are
        // already readable when loadAd returns false.
        override fun onAdLoadFailed(error: LevelPlayAdError) {
            levelPlayLoadError = error
            _loadState.value = false
        }

        // The display-time info replaces the load-time info, so the getters show what was actually
        // shown.
        override fun onAdDisplayed(adInfo: LevelPlayAdInfo) {
            this@LevelPlayRewardedAd.adInfo = adInfo
            scope.launch {
                showFlow.emit(
                    ShowEvent.Success(
                        adInfo.toGarsavanAdInternal(
                            _requestId,
                            _adLoadId,
                            adFormatType.name,
                            overrideBidFloor,
                        ),
                    ),
                )
            }
        }

        // The Failed event carries both the converted ad info and the error converted for this ad
        // unit.
        override fun onAdDisplayFailed(error: LevelPlayAdError, adInfo: LevelPlayAdInfo) {
            showError = error
            // No impression or close follows a failed show.
            removeImpressionListener(impressionDataListener)
            scope.launch {
                showFlow.emit(
                    ShowEvent.Failed(
                        adInfo.toGarsavanAdInternal(
                            _requestId,
                            _adLoadId,
                            adFormatType.name,
                            overrideBidFloor,
                        ),
                        error.toGarsavanAdError(adUnitId),
                    ),
                )
            }
        }

        override fun onAdClicked(adInfo: LevelPlayAdInfo) {
            scope.launch {
                showFlow.emit(
                    ShowEvent.Clicked(adInfo.toGarsavanAdInternal(_requestId, _adLoadId, adFormatType.name, overrideBidFloor)),
                )
            }
        }

        override fun onAdRewarded(reward: LevelPlayReward, adInfo: LevelPlayAdInfo) {
            scope.launch {
                showFlow.emit(ShowEvent.Reward(adInfo.toGarsavanAdInternal(_requestId, _adLoadId, adFormatType.name, overrideBidFloor)))
            }
        }

        override fun onAdClosed(adInfo: LevelPlayAdInfo) {
            // Close info replaces adInfo, and removing the impression listener here covers a show
            // where no impression for this ad unit was reported.
            this@LevelPlayRewardedAd.adInfo = adInfo
            removeImpressionListener(impressionDataListener)
            scope.launch {
                showFlow.emit(
                    ShowEvent.Hidden(
                        adInfo.toGarsavanAdInternal(
                            _requestId,
                            _adLoadId,
                            adFormatType.name,
                            overrideBidFloor,
                        ),
                    ),
                )
            }
        }

        // This only refreshes the stored metadata; no show event is emitted.
        override fun onAdInfoChanged(adInfo: LevelPlayAdInfo) {
            this@LevelPlayRewardedAd.adInfo = adInfo
        }
    }
}
