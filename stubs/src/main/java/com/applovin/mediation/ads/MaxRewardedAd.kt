// Stand-in for AppLovin MAX's MaxRewardedAd: loads and shows a fake rewarded ad, answering its listeners on the main looper.
package com.applovin.mediation.ads

import android.app.Activity
import android.content.Context
import com.applovin.mediation.MaxAdExpirationListener
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxAdReviewListener
import com.applovin.mediation.MaxRewardedAdListener
import com.applovin.mediation.MaxTestControl

/** [getInstance] builds a new ad on every call, so two callers never share listeners. */
class MaxRewardedAd private constructor(val adUnitId: String) {

    internal val standIn = FullscreenStandIn(adUnitId, MaxAdFormat.REWARDED)

    init {
        MaxTestControl.rewardeds.add(this)
    }

    val isReady: Boolean get() = standIn.loadedAd != null

    /** Read back by tests: the extra parameters currently set. */
    val extraParameters: Map<String, String> get() = standIn.extraParameters

    /** Read back by tests: the local extra parameters currently set. */
    val localExtraParameters: Map<String, Any?> get() = standIn.localExtraParameters

    fun setListener(listener: MaxRewardedAdListener) {
        standIn.listener = listener
    }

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

    fun showAd(activity: Activity) = standIn.showAd(null)

    fun showAd(placement: String?, customData: String?, activity: Activity) = standIn.showAd(placement)

    companion object {
        @JvmStatic
        fun getInstance(adUnitId: String): MaxRewardedAd = MaxRewardedAd(adUnitId)

        @JvmStatic
        fun getInstance(adUnitId: String, context: Context): MaxRewardedAd = MaxRewardedAd(adUnitId)
    }
}
