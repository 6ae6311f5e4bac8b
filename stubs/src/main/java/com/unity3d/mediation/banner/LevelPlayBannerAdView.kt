// Stand-in for LevelPlay's LevelPlayBannerAdView: a FrameLayout that loads a fake banner or MREC, answering its listener on the main looper.
package com.unity3d.mediation.banner

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.FrameLayout
import com.unity3d.mediation.LevelPlayAdSize
import com.unity3d.mediation.LevelPlayTestControl

class LevelPlayBannerAdView(context: Context, val adUnitId: String, val config: Config) : FrameLayout(context) {

    @Volatile private var listener: LevelPlayBannerAdViewListener? = null
    @Volatile private var isDestroyed = false

    /** Read back by tests: true after [pauseAutoRefresh] until [resumeAutoRefresh]. */
    @Volatile
    var isAutoRefreshPaused = false
        private set

    fun setBannerListener(listener: LevelPlayBannerAdViewListener) {
        this.listener = listener
    }

    /**
     * Answers later on the main looper: loaded, displayed and, for a unit in clickAdUnitIds,
     * clicked; or load failed for a no-fill unit. Nothing once destroyed.
     */
    fun loadAd() {
        Handler(Looper.getMainLooper()).post {
            if (isDestroyed) return@post
            if (adUnitId in LevelPlayTestControl.noFillAdUnitIds) {
                listener?.onAdLoadFailed(LevelPlayTestControl.noFill())
                return@post
            }
            val adInfo = LevelPlayTestControl.newAdInfo(adUnitId, null)
            listener?.onAdLoaded(adInfo)
            listener?.onAdDisplayed(adInfo)
            if (adUnitId in LevelPlayTestControl.clickAdUnitIds) listener?.onAdClicked(adInfo)
        }
    }

    /**
     * Only sets the flag, since this stub never refreshes a banner, whereas LevelPlay pauses its
     * periodic banner reload here.
     */
    fun pauseAutoRefresh() {
        isAutoRefreshPaused = true
    }

    fun resumeAutoRefresh() {
        isAutoRefreshPaused = false
    }

    fun destroy() {
        isDestroyed = true
    }

    class Config private constructor(val adSize: LevelPlayAdSize, val placementName: String?) {
        class Builder {
            private var adSize = LevelPlayAdSize.BANNER
            private var placementName: String? = null

            fun setAdSize(adSize: LevelPlayAdSize): Builder = apply { this.adSize = adSize }

            fun setPlacementName(placementName: String): Builder = apply { this.placementName = placementName }

            fun build() = Config(adSize, placementName)
        }
    }
}
