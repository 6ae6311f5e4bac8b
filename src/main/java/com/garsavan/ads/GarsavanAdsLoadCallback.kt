package com.garsavan.ads

/**
 * Receives the result of an ad load.
 */
interface GarsavanAdsLoadCallback {
    /**
     * Called when the ad loaded.
     */
    fun onAdLoadSuccess(garsavanAd: GarsavanAd)

    /**
     * Called when the ad failed to load.
     */
    fun onAdLoadFailed(garsavanAdError: GarsavanAdError)
}
