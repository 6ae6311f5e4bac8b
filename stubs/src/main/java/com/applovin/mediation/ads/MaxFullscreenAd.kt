// Stand-in base for AppLovin MAX's MaxInterstitialAd and MaxRewardedAd: the members both share, over a FullscreenStandIn.
package com.applovin.mediation.ads

import android.app.Activity
import com.applovin.mediation.MaxAdExpirationListener
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxAdReviewListener

abstract class MaxFullscreenAd internal constructor(val adUnitId: String, format: MaxAdFormat) {

    internal val standIn = FullscreenStandIn(adUnitId, format)

    val isReady: Boolean get() = standIn.loadedAd != null

    /** Read back by tests: the extra parameters currently set. */
    val extraParameters: Map<String, String> get() = standIn.extraParameters

    /** Read back by tests: the local extra parameters currently set. */
    val localExtraParameters: Map<String, Any?> get() = standIn.localExtraParameters

    fun setRevenueListener(listener: MaxAdRevenueListener) {
        standIn.revenueListener = listener
    }

    fun setExpirationListener(listener: MaxAdExpirationListener) {
        standIn.expirationListener = listener
    }

    fun setAdReviewListener(listener: MaxAdReviewListener) {
        standIn.adReviewListener = listener
    }

    /** A null value removes the key. */
    fun setExtraParameter(key: String, value: String?) = standIn.setExtraParameter(key, value)

    fun setLocalExtraParameter(key: String, value: Any?) {
        standIn.localExtraParameters[key] = value
    }

    fun loadAd() = standIn.loadAd()

    /**
     * The activity is ignored and nothing is drawn, while MAX presents the ad over the given
     * activity.
     */
    fun showAd(activity: Activity) = standIn.showAd(null)

    fun showAd(placement: String?, customData: String?, activity: Activity) = standIn.showAd(placement)
}
