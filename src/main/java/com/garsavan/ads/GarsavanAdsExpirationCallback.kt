package com.garsavan.ads

/**
 * Told when an expired ad was replaced by a newly loaded one.
 */
fun interface GarsavanAdsExpirationCallback {
    /**
     * Called with the expired ad and the ad that replaced it.
     */
    fun onExpiredAdReloaded(expiredAd: GarsavanAd, newAd: GarsavanAd)
}
