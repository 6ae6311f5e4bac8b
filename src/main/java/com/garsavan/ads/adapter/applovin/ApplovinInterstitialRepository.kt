/*
 * Keeps one MaxInterstitialAd per ad unit id, so repeated requests reuse the same instance. The
 * constructor used depends on the SDK version.
 */
package com.garsavan.ads.adapter.applovin

import android.content.Context
import com.applovin.mediation.ads.MaxInterstitialAd
import java.util.concurrent.ConcurrentHashMap

internal class ApplovinInterstitialRepository(
    private val versionParser: ApplovinVersionParser,
) {
    companion object {
        private const val TAG = "ApplovinInterstitialRepository"
    }

    private val interstitialAdMap = ConcurrentHashMap<String, MaxInterstitialAd>()

    fun getOrCreate(adUnitId: String, context: Context): MaxInterstitialAd {
        // computeIfAbsent builds the ad only when the id has no entry yet; later calls return the
        // stored ad and ignore the context they pass.
        return interstitialAdMap.computeIfAbsent(adUnitId) { createInterstitialAd(adUnitId, context) }
    }

    private fun createInterstitialAd(adUnitId: String, context: Context): MaxInterstitialAd {
        return if (versionParser.isVersionAtLeast(13, 2, 0)) {
            MaxInterstitialAd(adUnitId)
        } else {
            MaxInterstitialAd(adUnitId, context)
        }
    }
}
