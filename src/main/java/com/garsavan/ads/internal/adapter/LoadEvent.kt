/*
 * Models one load result as either Success, which carries the ad, or NoFill, which carries the
 * mediation SDK's error.
 */
package com.garsavan.ads.internal.adapter

import com.garsavan.ads.GarsavanAd
import com.garsavan.ads.GarsavanAdError

/**
 * The outcome of one load call: an ad, or an error for the load callback.
 */
internal sealed class LoadEvent {
    data class Success(val garsavanAd: GarsavanAd) : LoadEvent()

    data class NoFill(val garsavanAdError: GarsavanAdError) : LoadEvent()
}
