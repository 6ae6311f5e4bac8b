/*
 * Wraps an AppLovin MAX rewarded ad so that loading becomes one suspending call and showing yields
 * a flow of events. loadAd clears the earlier results, starts the SDK load, then waits on a
 * tri-state flag that the load callbacks set. Display, click, reward, hide and revenue callbacks
 * each launch a coroutine that emits a ShowEvent into one shared flow, tagged with the current
 * requestId. The SDK ad object and its listeners are created lazily on first use.
 */
package com.garsavan.ads.adapter.applovin

import android.app.Activity
import android.content.Context

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener
import com.applovin.mediation.ads.MaxRewardedAd
import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.adapter.ShowEvent
import com.garsavan.ads.coroutines.DispatcherProvider

import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

internal class ApplovinRewardedAd(
    private val context: Context,
    override val adUnitId: String,
    override val loadTimeout: Duration,
    private val versionParser: ApplovinVersionParser,
    private val disableAutoRetry: Boolean,
) : ApplovinAd {

    /**
     * Reads -1.0 while no ad info is held, either before the first load or after loadAd clears it.
     */
    override val revenue: Double get() = maxAdInfo?.revenue ?: -1.0
    override val networkName: String? get() = maxAdInfo?.networkName
    override val placementTag: String? get() = maxAdInfo?.placement
    override val adFormat: String get() = adFormatType.name
    override val creativeId: String? get() = maxAdInfo?.creativeId
    override val latency: Long get() = maxAdInfo?.requestLatencyMillis ?: -1
    /**
     * Touching isReady creates the SDK ad and attaches its listeners if that has not happened yet.
     */
    override val isReady: Boolean get() = ad.isReady
    /**
     * Joins the error message and the request latency as a Duration, so 1500 ms is shown as
     * "1.5s".
     */
    override val loadErrorMsg: String?
        get() = maxAdLoadErrorInfo?.run {
            "$message. Latency ${requestLatencyMillis.toDuration(DurationUnit.MILLISECONDS)}"
        }
    override val showErrorMsg: String? get() = maxAdShowErrorInfo?.message
    private val adFormatType = GarsavanAdFormatType.REWARD
    /**
     * null means no result yet, true means loaded, and false means the load failed.
     */
    private val _loadState = MutableStateFlow<Boolean?>(null)
    private val scope = CoroutineScope(DispatcherProvider().unconfined)
    /**
     * These fields are marked volatile because SDK callbacks write them while other callers read
     * them.
     */
    @Volatile
    private var maxAdInfo: MaxAd? = null
    @Volatile
    private var maxAdLoadErrorInfo: MaxError? = null
    @Volatile
    private var maxAdShowErrorInfo: MaxError? = null
    override var requestId: String = ""
    /**
     * Has no replay, so an emit reaches only collectors that are already subscribed.
     */
    internal val showFlow = MutableSharedFlow<ShowEvent>()
    /**
     * This is lazy, so both listener objects declared below are already initialised when the SDK
     * ad is built and wired.
     */
    private val ad by lazy {
        val ad = if (versionParser.isVersionAtLeast(13, 2)) {
            MaxRewardedAd.getInstance(adUnitId)
        } else {
            @Suppress("DEPRECATION")
            MaxRewardedAd.getInstance(adUnitId, context)
        }

        ad.apply {
            setListener(loadShowCallback)
            setRevenueListener(revenueCallback)

            // Auto-retry is disabled only through an extra parameter at creation, so it does not
            // affect an instance that already exists.
            if (disableAutoRetry) {
                setExtraParameter("disable_auto_retries", "true")
            }
        }
    }

    private val loadShowCallback = object : MaxRewardedAdListener {
        override fun onAdLoaded(maxAd: MaxAd) {
            maxAdInfo = maxAd
            _loadState.value = true
        }

        override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
            maxAdLoadErrorInfo = error
            _loadState.value = false
        }

        override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
            maxAdShowErrorInfo = error
            // The emit runs in its own coroutine so the SDK callback does not wait on slow
            // collectors.
            scope.launch { showFlow.emit(ShowEvent.Failed(ad.toGarsavanAd(requestId), error.message)) }
        }

        override fun onAdDisplayed(maxAd: MaxAd) {
            maxAdInfo = maxAd
            scope.launch { showFlow.emit(ShowEvent.Success(maxAd.toGarsavanAd(requestId))) }
        }

        override fun onAdClicked(maxAd: MaxAd) {
            scope.launch { showFlow.emit(ShowEvent.Clicked(maxAd.toGarsavanAd(requestId))) }
        }

        override fun onUserRewarded(ad: MaxAd, reward: MaxReward) {
            scope.launch { showFlow.emit(ShowEvent.Reward(ad.toGarsavanAd(requestId))) }
        }

        override fun onAdHidden(maxAd: MaxAd) {
            scope.launch { showFlow.emit(ShowEvent.Hidden(maxAd.toGarsavanAd(requestId))) }
        }
    }

    private val revenueCallback = MaxAdRevenueListener { maxAd ->
        scope.launch {
            showFlow.emit(ShowEvent.Revenue(maxAd.toGarsavanAd(requestId)))
        }
    }

    override suspend fun loadAd(): Boolean {
        // Without this reset, first() would at once return the flag left by the previous load.
        _loadState.value = null
        maxAdInfo = null
        maxAdLoadErrorInfo = null
        maxAdShowErrorInfo = null
        ad.loadAd()
        // Suspends until one of the load callbacks reports a result
        return _loadState.filterNotNull().first()
    }

    override fun showAd(activity: Activity): SharedFlow<ShowEvent> {
        // The returned flow is the same shared flow on every call, so a collector also receives
        // events from any later show.
        ad.showAd(activity)
        return showFlow.asSharedFlow()
    }

    override fun destroy() {
        // After this, callbacks still update the fields, but their launched emits never run.
        scope.cancel()
    }

    override fun toString(): String {
        return "$TAG(adUnitId='$adUnitId', revenue=$revenue, networkName='$networkName', " +
                "adFormat='$adFormat', isReady=$isReady)"
    }

    companion object {
        private const val TAG = "ApplovinRewardedAd"
    }
}
