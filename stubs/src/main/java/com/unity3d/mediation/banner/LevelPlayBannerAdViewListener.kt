// Stand-in for LevelPlay's LevelPlayBannerAdViewListener: what a banner listener implements.
package com.unity3d.mediation.banner

import com.unity3d.mediation.LevelPlayAdError
import com.unity3d.mediation.LevelPlayAdInfo

interface LevelPlayBannerAdViewListener {
    fun onAdLoaded(adInfo: LevelPlayAdInfo)

    fun onAdLoadFailed(error: LevelPlayAdError)

    fun onAdClicked(adInfo: LevelPlayAdInfo)

    fun onAdDisplayed(adInfo: LevelPlayAdInfo)

    fun onAdDisplayFailed(adInfo: LevelPlayAdInfo, error: LevelPlayAdError)

    fun onAdLeftApplication(adInfo: LevelPlayAdInfo)

    fun onAdExpanded(adInfo: LevelPlayAdInfo)

    fun onAdCollapsed(adInfo: LevelPlayAdInfo)
}
