/*
 * Closed set of six events that can follow showing an ad, each naming the GarsavanAdInternal it
 * concerns.
 */
package com.garsavan.ads.adapter

import com.garsavan.ads.GarsavanAdInternal

sealed class ShowEvent {
    data class Success(val garsavanAd: GarsavanAdInternal) : ShowEvent()
    data class Clicked(val garsavanAd: GarsavanAdInternal) : ShowEvent()
    data class Reward(val garsavanAd: GarsavanAdInternal) : ShowEvent()
    data class Hidden(val garsavanAd: GarsavanAdInternal) : ShowEvent()
    /**
     * The only case with an error text; it still names the ad that failed.
     */
    data class Failed(val garsavanAd: GarsavanAdInternal, val error: String) : ShowEvent()
    data class Revenue(val garsavanAd: GarsavanAdInternal) : ShowEvent()
}
