package com.garsavan.ads

/**
 * Receives the events of a fullscreen ad show.
 */
interface GarsavanAdsShowCallback {
    /**
     * Called when the ad was shown.
     */
    fun onAdShowSuccess(garsavanAd: GarsavanAd)

    /**
     * Called when the ad was clicked.
     */
    fun onAdClicked(garsavanAd: GarsavanAd)

    /**
     * Called when the ad paid revenue, on the thread set by [GarsavanAds.setRevenueCallbackDelivery].
     */
    fun onAdRevenuePaid(garsavanAd: GarsavanAd)

    /**
     * Called when the user earned the reward.
     */
    fun onAdRewarded(garsavanAd: GarsavanAd)

    /**
     * Called when the ad was closed.
     */
    fun onAdHidden(garsavanAd: GarsavanAd)

    /**
     * Called when the ad failed to show.
     */
    fun onAdShowFailed(garsavanAd: GarsavanAd, garsavanAdError: GarsavanAdError)
}
