// Stand-in for AppLovin MAX's MaxInterstitialAd: loads and shows a fake interstitial, answering its listeners on the main looper.
package com.applovin.mediation.ads

import android.content.Context
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxTestControl

class MaxInterstitialAd(adUnitId: String) : MaxFullscreenAd(adUnitId, MaxAdFormat.INTERSTITIAL) {

    constructor(adUnitId: String, context: Context) : this(adUnitId)

    init {
        MaxTestControl.interstitials.add(this)
    }

    fun setListener(listener: MaxAdListener) {
        standIn.listener = listener
    }
}
