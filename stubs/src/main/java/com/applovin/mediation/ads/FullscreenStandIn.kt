// Stand-in helper for AppLovin MAX's fullscreen ads (MaxInterstitialAd, MaxRewardedAd): the load, show, expiry and ad-review behaviour both share.
package com.applovin.mediation.ads

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.applovin.mediation.MaxAdExpirationListener
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxAdReviewListener
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener
import com.applovin.mediation.MaxTestControl
import com.applovin.mediation.StandInMaxAd
import com.applovin.mediation.StandInMaxError
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap

internal class FullscreenStandIn(val adUnitId: String, private val format: MaxAdFormat) {

    @Volatile var listener: MaxAdListener? = null
    @Volatile var revenueListener: MaxAdRevenueListener? = null
    @Volatile var expirationListener: MaxAdExpirationListener? = null
    @Volatile var adReviewListener: MaxAdReviewListener? = null

    val extraParameters: MutableMap<String, String> = ConcurrentHashMap()
    val localExtraParameters: MutableMap<String, Any?> = Collections.synchronizedMap(LinkedHashMap())

    /** The ad ready to show; null before a load, after a failed load and once shown. */
    @Volatile var loadedAd: StandInMaxAd? = null

    /** The latest ad loaded or shown, the one an ad-review creative id goes to. */
    @Volatile private var latestAd: StandInMaxAd? = null

    fun setExtraParameter(key: String, value: String?) {
        if (value == null) extraParameters.remove(key) else extraParameters[key] = value
    }

    /** Answers later on the main looper: onAdLoaded, or onAdLoadFailed for a no-fill unit. */
    fun loadAd() {
        val startedAt = SystemClock.elapsedRealtime()
        Handler(Looper.getMainLooper()).post {
            val latency = SystemClock.elapsedRealtime() - startedAt
            if (adUnitId in MaxTestControl.noFillAdUnitIds) {
                loadedAd = null
                listener?.onAdLoadFailed(adUnitId, StandInMaxError.noFill(latency))
            } else {
                val ad = newAd(latency)
                loadedAd = ad
                latestAd = ad
                listener?.onAdLoaded(ad)
            }
        }
    }

    /**
     * Answers after returning, on the main looper: displayed, revenue paid, clicked (for a unit in
     * clickAdUnitIds), rewarded (rewarded ads), hidden; or display failed when no ad is loaded.
     */
    fun showAd(placement: String?) {
        val ad = loadedAd?.copy(placement = placement)
        loadedAd = null
        Handler(Looper.getMainLooper()).post {
            val listener = listener
            if (ad == null) {
                listener?.onAdDisplayFailed(newAd(0).copy(placement = placement), StandInMaxError.notReady())
                return@post
            }
            latestAd = ad
            // Here onAdHidden follows in the same main-looper post, with no user action in
            // between, and the reward always comes just before it. MAX calls onAdHidden only when
            // the user closes the ad.
            listener?.onAdDisplayed(ad)
            revenueListener?.onAdRevenuePaid(ad)
            if (adUnitId in MaxTestControl.clickAdUnitIds) listener?.onAdClicked(ad)
            if (listener is MaxRewardedAdListener) listener.onUserRewarded(ad, Reward)
            listener?.onAdHidden(ad)
        }
    }

    fun expireAndReload(): Boolean {
        val expired = loadedAd ?: return false
        if (adUnitId in MaxTestControl.noFillAdUnitIds) {
            loadedAd = null
            listener?.onAdLoadFailed(adUnitId, StandInMaxError.noFill(0))
        } else {
            val reloaded = newAd(0)
            loadedAd = reloaded
            latestAd = reloaded
            expirationListener?.onExpiredAdReloaded(expired, reloaded)
        }
        return true
    }

    fun generateCreativeId(creativeId: String): Boolean {
        val previous = latestAd ?: return false
        val ad = previous.copy(creativeId = creativeId)
        latestAd = ad
        if (loadedAd === previous) loadedAd = ad
        adReviewListener?.onCreativeIdGenerated(creativeId, ad)
        return true
    }

    private fun newAd(latencyMillis: Long) =
        StandInMaxAd(adUnitId, format, MaxTestControl.revenueFor(extraParameters), latencyMillis)

    private object Reward : MaxReward
}
