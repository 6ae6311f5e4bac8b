/*
 * Banner listener adding optional revenue and click callbacks that do nothing unless overridden.
 */
package com.garsavan.ads

interface GarsavanAdsBannerCallback : GarsavanAdsLoadCallback {
    fun onAdRevenuePaid(garsavanAd: GarsavanAd) {}
    fun onAdClicked(garsavanAd: GarsavanAd) {}
}
