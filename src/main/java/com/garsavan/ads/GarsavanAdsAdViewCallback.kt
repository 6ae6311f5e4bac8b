package com.garsavan.ads

/**
 * Receives the events of a banner or MREC [GarsavanAdView].
 */
interface GarsavanAdsAdViewCallback : GarsavanAdsLoadCallback {
    /**
     * Called when the ad was clicked.
     */
    fun onAdClicked(garsavanAd: GarsavanAd)

    /**
     * Called when the ad paid revenue.
     */
    fun onAdRevenuePaid(garsavanAd: GarsavanAd)
}
