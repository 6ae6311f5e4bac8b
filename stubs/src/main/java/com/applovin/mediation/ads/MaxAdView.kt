// Stand-in for AppLovin MAX's MaxAdView: a FrameLayout that loads a fake banner or MREC, answering its listeners on the main looper.
package com.applovin.mediation.ads

import android.app.ActivityThread
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.widget.FrameLayout
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxAdReviewListener
import com.applovin.mediation.MaxAdViewAdListener
import com.applovin.mediation.MaxTestControl
import com.applovin.mediation.StandInMaxAd
import com.applovin.mediation.StandInMaxError
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap

class MaxAdView(val adUnitId: String, val format: MaxAdFormat, context: Context) : FrameLayout(context) {

    constructor(adUnitId: String, context: Context) : this(adUnitId, MaxAdFormat.BANNER, context)

    /** Built with the application's context. */
    constructor(adUnitId: String) : this(adUnitId, MaxAdFormat.BANNER, ActivityThread.currentApplication())

    @Volatile private var listener: MaxAdViewAdListener? = null
    @Volatile private var revenueListener: MaxAdRevenueListener? = null
    @Volatile private var adReviewListener: MaxAdReviewListener? = null
    @Volatile private var latestAd: StandInMaxAd? = null
    @Volatile private var isDestroyed = false

    private val extras: MutableMap<String, String> = ConcurrentHashMap()
    private val localExtras: MutableMap<String, Any?> = Collections.synchronizedMap(LinkedHashMap())

    /** Read back by tests: the extra parameters currently set. */
    val extraParameters: Map<String, String> get() = extras

    /** Read back by tests: the local extra parameters currently set. */
    val localExtraParameters: Map<String, Any?> get() = localExtras

    /** Read back by tests: the placement set, if any. */
    @Volatile
    var adPlacement: String? = null
        private set

    /** Read back by tests: the custom data set, if any. */
    @Volatile
    var adCustomData: String? = null
        private set

    /** Read back by tests: false after [stopAutoRefresh] until [startAutoRefresh]. */
    @Volatile
    var isAutoRefreshEnabled = true
        private set

    init {
        MaxTestControl.views.add(this)
    }

    fun setListener(listener: MaxAdViewAdListener?) {
        this.listener = listener
    }

    fun setRevenueListener(listener: MaxAdRevenueListener?) {
        revenueListener = listener
    }

    fun setAdReviewListener(listener: MaxAdReviewListener?) {
        adReviewListener = listener
    }

    fun setPlacement(placement: String?) {
        adPlacement = placement
    }

    fun setCustomData(customData: String?) {
        adCustomData = customData
    }

    /** A null value removes the key. */
    fun setExtraParameter(key: String, value: String?) {
        if (value == null) extras.remove(key) else extras[key] = value
    }

    fun setLocalExtraParameter(key: String, value: Any?) {
        localExtras[key] = value
    }

    /**
     * Answers later on the main looper: loaded, displayed, revenue paid and, for a unit in
     * clickAdUnitIds, clicked; or load failed for a no-fill unit. Nothing once destroyed.
     */
    fun loadAd() {
        val startedAt = SystemClock.elapsedRealtime()
        Handler(Looper.getMainLooper()).post {
            if (isDestroyed) return@post
            val latency = SystemClock.elapsedRealtime() - startedAt
            if (adUnitId in MaxTestControl.noFillAdUnitIds) {
                listener?.onAdLoadFailed(adUnitId, StandInMaxError.noFill(latency))
                return@post
            }
            val ad = StandInMaxAd(adUnitId, format, MaxTestControl.revenueFor(extras), latency, adPlacement)
            latestAd = ad
            listener?.onAdLoaded(ad)
            listener?.onAdDisplayed(ad)
            revenueListener?.onAdRevenuePaid(ad)
            if (adUnitId in MaxTestControl.clickAdUnitIds) listener?.onAdClicked(ad)
        }
    }

    /**
     * Only the flag changes. This stub never reloads on its own, unlike MAX, whose ad view keeps
     * loading new ads on a timer while auto-refresh is on.
     */
    fun startAutoRefresh() {
        isAutoRefreshEnabled = true
    }

    fun stopAutoRefresh() {
        isAutoRefreshEnabled = false
    }

    fun destroy() {
        isDestroyed = true
        MaxTestControl.views.remove(this)
    }

    internal fun generateCreativeId(creativeId: String): Boolean {
        val ad = latestAd?.copy(creativeId = creativeId) ?: return false
        latestAd = ad
        adReviewListener?.onCreativeIdGenerated(creativeId, ad)
        return true
    }
}
