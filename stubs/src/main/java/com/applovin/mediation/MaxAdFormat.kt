// Stand-in for AppLovin MAX's MaxAdFormat: the ad formats with their label and size, and the adaptive banner size.
package com.applovin.mediation

import android.content.Context
import com.applovin.sdk.AppLovinSdkUtils

/**
 * Only four formats here, unlike AppLovin MAX, which also has LEADER and APP_OPEN.
 */
class MaxAdFormat private constructor(val label: String, val size: AppLovinSdkUtils.Size) {

    /** Banners: the given width, 90 dp high from 728 dp wide, else 50 dp; other formats: their size. */
    fun getAdaptiveSize(widthDp: Int, context: Context): AppLovinSdkUtils.Size =
        if (this === BANNER) AppLovinSdkUtils.Size(widthDp, if (widthDp >= 728) 90 else 50) else size

    override fun toString() = label

    companion object {
        @JvmField
        val BANNER = MaxAdFormat("BANNER", AppLovinSdkUtils.Size(320, 50))

        @JvmField
        val MREC = MaxAdFormat("MREC", AppLovinSdkUtils.Size(300, 250))

        @JvmField
        val INTERSTITIAL = MaxAdFormat("INTER", AppLovinSdkUtils.Size(0, 0))

        @JvmField
        val REWARDED = MaxAdFormat("REWARDED", AppLovinSdkUtils.Size(0, 0))
    }
}
