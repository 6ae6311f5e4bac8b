/*
 * Keeps one MaxInterstitialAd per ad unit id, created on first request and returned unchanged
 * afterwards.
 */
package com.garsavan.ads.internal.adapter.applovin

import com.applovin.mediation.ads.MaxInterstitialAd
import java.util.concurrent.ConcurrentHashMap

class ApplovinInterstitialRepository {

    private val interstitialAdMap: ConcurrentHashMap<String, MaxInterstitialAd> = ConcurrentHashMap()

    companion object {
        private const val TAG = "ApplovinInterstitialRepository"
    }

    fun getOrCreate(adUnitId: String): MaxInterstitialAd {
        // computeIfAbsent creates atomically, so concurrent callers with the same id share one
        // instance.
        return interstitialAdMap.computeIfAbsent(adUnitId) { MaxInterstitialAd(adUnitId) }
    }
}
