// Stand-in for LevelPlay's LevelPlayRewardedAd: loads and shows a fake rewarded ad, answering its listener on the main looper.
package com.unity3d.mediation.rewarded

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.unity3d.mediation.LevelPlay
import com.unity3d.mediation.LevelPlayAdInfo
import com.unity3d.mediation.LevelPlayTestControl

class LevelPlayRewardedAd @JvmOverloads constructor(val adUnitId: String, val config: Config = Config.Builder().build()) {

    @Volatile private var listener: LevelPlayRewardedAdListener? = null
    @Volatile private var loadedAdInfo: LevelPlayAdInfo? = null

    val isAdReady: Boolean get() = loadedAdInfo != null

    fun setListener(listener: LevelPlayRewardedAdListener) {
        this.listener = listener
    }

    /** Answers later on the main looper: onAdLoaded, or onAdLoadFailed for a no-fill unit. */
    fun loadAd() {
        Handler(Looper.getMainLooper()).post {
            if (adUnitId in LevelPlayTestControl.noFillAdUnitIds) {
                loadedAdInfo = null
                listener?.onAdLoadFailed(LevelPlayTestControl.noFill())
            } else {
                val adInfo = LevelPlayTestControl.newAdInfo(adUnitId, config.bidFloor)
                loadedAdInfo = adInfo
                listener?.onAdLoaded(adInfo)
            }
        }
    }

    /**
     * Answers after returning, on the main looper: displayed, impression (to LevelPlay's impression
     * listeners), clicked (for a unit in clickAdUnitIds), rewarded, closed; or display failed when
     * not loaded.
     */
    @JvmOverloads
    fun showAd(activity: Activity, placementName: String? = null) {
        // The activity is ignored and nothing plays, and the reward and close follow at once,
        // whereas LevelPlay shows a fullscreen ad and rewards only once the user finishes watching
        // it.
        val adInfo = loadedAdInfo
        loadedAdInfo = null
        Handler(Looper.getMainLooper()).post {
            val listener = listener
            if (adInfo == null) {
                listener?.onAdDisplayFailed(LevelPlayTestControl.notReady(), LevelPlayTestControl.newAdInfo(adUnitId, config.bidFloor))
                return@post
            }
            listener?.onAdDisplayed(adInfo)
            LevelPlay.notifyImpression(LevelPlayTestControl.impressionOf(adInfo, placementName))
            if (adUnitId in LevelPlayTestControl.clickAdUnitIds) listener?.onAdClicked(adInfo)
            listener?.onAdRewarded(LevelPlayReward(), adInfo)
            listener?.onAdClosed(adInfo)
        }
    }

    class Config private constructor(val bidFloor: Double?) {
        class Builder {
            private var bidFloor: Double? = null

            fun setBidFloor(bidFloor: Double): Builder = apply { this.bidFloor = bidFloor }

            fun build() = Config(bidFloor)
        }
    }
}
