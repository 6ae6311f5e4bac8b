/*
 * Sends a notice that an expired ad was reloaded to the callback registered for its format, either
 * interstitial or rewarded, and posts the call through AndroidHandler.
 */
package com.garsavan.ads.internal.adapter.applovin

import com.garsavan.ads.GarsavanAd
import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanAdsExpirationCallback
import com.garsavan.internal.util.AndroidHandler

internal class AppLovinExpirationReporter(
    private val isHoldout: () -> Boolean,
) {
    @Volatile
    var interstitialCallback: GarsavanAdsExpirationCallback? = null

    @Volatile
    var rewardedCallback: GarsavanAdsExpirationCallback? = null

    fun report(adFormatType: GarsavanAdFormatType, expiredAd: GarsavanAd, newAd: GarsavanAd) {
        // The callback is captured here, so reassigning it afterwards does not change the posted
        // call; any other format gives null and returns early.
        val callback = when (adFormatType) {
            GarsavanAdFormatType.INTER -> interstitialCallback
            GarsavanAdFormatType.REWARD -> rewardedCallback
            else -> null
        } ?: return

        // The notice is sent only when isHoldout() is true; otherwise it is dropped even if a
        // callback is set.
        if (!isHoldout()) return

        AndroidHandler.createHandler().post {
            callback.onExpiredAdReloaded(expiredAd, newAd)
        }
    }
}
