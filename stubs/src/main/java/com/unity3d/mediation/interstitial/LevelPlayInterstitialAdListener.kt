// Stand-in for LevelPlay's LevelPlayInterstitialAdListener: what an interstitial listener implements.
package com.unity3d.mediation.interstitial

import com.unity3d.mediation.LevelPlayAdError
import com.unity3d.mediation.LevelPlayAdInfo

interface LevelPlayInterstitialAdListener {
    fun onAdLoaded(adInfo: LevelPlayAdInfo)

    fun onAdLoadFailed(error: LevelPlayAdError)

    fun onAdDisplayed(adInfo: LevelPlayAdInfo)

    fun onAdDisplayFailed(error: LevelPlayAdError, adInfo: LevelPlayAdInfo)

    fun onAdClicked(adInfo: LevelPlayAdInfo)

    fun onAdClosed(adInfo: LevelPlayAdInfo)

    fun onAdInfoChanged(adInfo: LevelPlayAdInfo)
}
