/*
 * Wraps an AppLovin MAX interstitial in the ApplovinAd interface, turning the SDK's listener
 * callbacks into a suspending load and a flow of show events. loadAd clears the stored ad info,
 * errors and load state, starts the SDK load, then suspends until the listener writes true or
 * false. showAd asks the SDK to display the ad and returns showFlow, on which both listeners emit
 * through an unconfined scope. The getters read the last MaxAd received, so they give defaults or
 * null until a load or display callback arrives.
 */
package com.garsavan.ads.adapter.applovin

import android.app.Activity
import android.content.Context

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxInterstitialAd
import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.adapter.ShowEvent
import com.garsavan.ads.coroutines.DispatcherProvider

import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first

/**
 * The wrapper which can load and show ad from Applovin SDK, use loadAd to build Ad.
 */
internal class ApplovinInterstitialAd(
    override val adUnitId: String,
    override val loadTimeout: Duration,
    private val interstitialRepository: ApplovinInterstitialRepository,
    context: Context,
    private val disableAutoRetry: Boolean,
    internal val isRewardOnAdHidden: Boolean,
) : ApplovinAd {

    /**
     * Volatile so a value written by an SDK callback is seen by getters running on other threads;
     * the two error fields below follow the same rule.
     */
    @Volatile
    private var maxAdInfo: MaxAd? = null

    @Volatile
    private var maxAdLoadErrorInfo: MaxError? = null

    @Volatile
    private var maxAdShowErrorInfo: MaxError? = null

    private val adFormatType = GarsavanAdFormatType.INTER

    override var requestId: String = ""

    /**
     * With no replay and no buffer, events emitted while nobody collects are dropped, and emit
     * suspends until every current collector has received the event.
     */
    internal val showFlow = MutableSharedFlow<ShowEvent>()

    /**
     * The SDK object is fetched and given its listeners on first use by isReady, loadAd or showAd;
     * the extra parameter is set only when auto retry is disabled.
     */
    private val ad: MaxInterstitialAd by lazy {
        interstitialRepository.getOrCreate(adUnitId, context).apply {
            setListener(loadShowCallback)
            setRevenueListener(revenueCallback)
            if (disableAutoRetry) {
                setExtraParameter("disable_auto_retries", "true")
            }
        }
    }

    override val revenue: Double
        get() = maxAdInfo?.revenue ?: -1.0

    override val networkName: String?
        get() = maxAdInfo?.networkName

    override val placementTag: String?
        get() = maxAdInfo?.placement

    override val adFormat: String
        get() = adFormatType.name

    override val creativeId: String?
        get() = maxAdInfo?.creativeId

    override val latency: Long
        get() = maxAdInfo?.requestLatencyMillis ?: -1

    override val isReady: Boolean
        get() = ad.isReady

    /**
     * For example, message "No fill" with a latency of 1500 ms gives "No fill. Latency 1.5s".
     */
    override val loadErrorMsg: String?
        get() = maxAdLoadErrorInfo?.run {
            this.message + ". Latency " + this.requestLatencyMillis.toDuration(DurationUnit.MILLISECONDS).toString()
        }

    override val showErrorMsg: String?
        get() = maxAdShowErrorInfo?.message

    private val loadShowCallback = object : MaxAdListener {
        override fun onAdLoaded(maxAd: MaxAd) {
            maxAdInfo = maxAd
            // Writing a non-null value releases the loadAd call waiting on this state.
            _loadState.value = true
        }

        override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
            maxAdLoadErrorInfo = error
            _loadState.value = false
        }

        override fun onAdDisplayFailed(
            maxAd: MaxAd,
            error: MaxError
        ) {
            maxAdShowErrorInfo = error
            // The callback cannot suspend, so emit runs in a launched coroutine; the unconfined
            // dispatcher starts it at once on the callback's thread.
            scope.launch {
                showFlow.emit(ShowEvent.Failed(maxAd.toGarsavanAd(requestId), error.message))
            }
        }

        override fun onAdDisplayed(maxAd: MaxAd) {
            maxAdInfo = maxAd
            scope.launch {
                showFlow.emit(ShowEvent.Success(maxAd.toGarsavanAd(requestId)))
            }
        }

        override fun onAdClicked(maxAd: MaxAd) {
            scope.launch {
                showFlow.emit(ShowEvent.Clicked(maxAd.toGarsavanAd(requestId)))
            }
        }

        override fun onAdHidden(maxAd: MaxAd) {
            // Both emits share one coroutine, so Reward always reaches collectors before Hidden.
            scope.launch {
                // When configured, the reward is emitted right before the hidden event
                if (isRewardOnAdHidden) {
                    showFlow.emit(ShowEvent.Reward(maxAd.toGarsavanAd(requestId)))
                }
                showFlow.emit(ShowEvent.Hidden(maxAd.toGarsavanAd(requestId)))
            }
        }
    }

    private val revenueCallback = MaxAdRevenueListener {
        scope.launch {
            showFlow.emit(ShowEvent.Revenue(it.toGarsavanAd(requestId)))
        }
    }

    private val _loadState = MutableStateFlow<Boolean?>(null)
    private val scope = CoroutineScope(DispatcherProvider().unconfined)

    override suspend fun loadAd(): Boolean {
        // Resetting to null stops the wait below from returning the previous load's result.
        _loadState.value = null
        maxAdInfo = null
        maxAdLoadErrorInfo = null
        maxAdShowErrorInfo = null
        ad.loadAd()
        // Returns the first non-null value, true from onAdLoaded or false from onAdLoadFailed.
        return _loadState.filterNotNull().first()
    }

    override fun showAd(activity: Activity): SharedFlow<ShowEvent> {
        ad.showAd(activity)
        // Callers should collect at once, since events emitted before collection starts are lost.
        return showFlow.asSharedFlow()
    }

    override fun destroy() {
        // After cancellation, launches from the listeners no longer run, so no further events
        // reach showFlow.
        scope.cancel()
    }

    override fun toString(): String {
        return "$TAG(adUnitId='$adUnitId', revenue=$revenue, networkName='$networkName', adFormat='$adFormat', isReady=$isReady)"
    }

    companion object {
        private const val TAG = "ApplovinInterstitialAd"
    }
}
