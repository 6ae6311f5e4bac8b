package com.garsavan.ads.internal.adapter.applovin.banner

import com.applovin.mediation.MaxError
import com.garsavan.ads.GarsavanAd

/**
 * Sealed, so a when over these events can be exhaustive.
 */
sealed class BannerEvent {
    data class Loaded(val ad: GarsavanAd) : BannerEvent()
    /**
     * Unlike the other events, this names the ad unit by id instead of by a GarsavanAd.
     */
    data class LoadFailed(val adUnitId: String, val error: MaxError) : BannerEvent()
    data class Displayed(val ad: GarsavanAd) : BannerEvent()
    data class DisplayFailed(val ad: GarsavanAd, val error: MaxError) : BannerEvent()
    data class Clicked(val ad: GarsavanAd) : BannerEvent()
    data class Hidden(val ad: GarsavanAd) : BannerEvent()
    data class Revenue(val ad: GarsavanAd) : BannerEvent()
}
