// Stand-in for AppLovin MAX's MaxRewardedAd: loads and shows a fake rewarded ad, answering its listeners on the main looper.
package com.applovin.mediation.ads

import android.content.Context
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxRewardedAdListener
import com.applovin.mediation.MaxTestControl

/** [getInstance] builds a new ad on every call, so two callers never share listeners. */
class MaxRewardedAd private constructor(adUnitId: String) : MaxFullscreenAd(adUnitId, MaxAdFormat.REWARDED) {

    init {
        MaxTestControl.rewardeds.add(this)
    }

    fun setListener(listener: MaxRewardedAdListener) {
        standIn.listener = listener
    }

    companion object {
        /**
         * MAX returns one shared instance for each ad unit id, but this stub builds a new ad on
         * every call.
         */
        @JvmStatic
        fun getInstance(adUnitId: String): MaxRewardedAd = MaxRewardedAd(adUnitId)

        @JvmStatic
        fun getInstance(adUnitId: String, context: Context): MaxRewardedAd = MaxRewardedAd(adUnitId)
    }
}
