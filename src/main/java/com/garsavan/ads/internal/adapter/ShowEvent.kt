/*
 * Closed set of events emitted while an ad is shown, each carrying that ad; because the class is
 * sealed, a when over them needs no else branch.
 */
package com.garsavan.ads.internal.adapter

import com.garsavan.ads.GarsavanAdError
import com.garsavan.ads.GarsavanAdInternal

sealed class ShowEvent {
    data class Success(val garsavanAd: GarsavanAdInternal) : ShowEvent()
    data class Clicked(val garsavanAd: GarsavanAdInternal) : ShowEvent()
    data class Reward(val garsavanAd: GarsavanAdInternal) : ShowEvent()
    data class Hidden(val garsavanAd: GarsavanAdInternal) : ShowEvent()
    /**
     * Only case that also carries an error, beside the ad it concerns.
     */
    data class Failed(val garsavanAd: GarsavanAdInternal, val error: GarsavanAdError) : ShowEvent()
    data class Revenue(val garsavanAd: GarsavanAdInternal) : ShowEvent()
}
