/*
 * Sends the ids of the given ad units to the AppLovin SDK as one comma-separated extra parameter,
 * disable_b2b_ad_unit_ids, and logs them; an empty list leaves the settings untouched.
 */
package com.garsavan.ads.adapter.applovin

import com.applovin.sdk.AppLovinSdk
import com.garsavan.ads.backend.model.AdUnit
import com.garsavan.ads.util.GarsavanLogger

internal class ApplovinInitializer(private val applovinSdk: AppLovinSdk) {
    companion object {
        private const val TAG = "ApplovinInitializer"
    }

    operator fun invoke(adUnits: List<AdUnit>) {
        if (adUnits.isEmpty()) return

        val adUnitIds = adUnits.joinToString(",") { adUnit -> adUnit.adUnitId }

        // disable AppLovin B2B for the given ad units
        applovinSdk.settings.setExtraParameter(
            "disable_b2b_ad_unit_ids", adUnitIds
        )

        GarsavanLogger.info(TAG, "Disabled Applovin B2B for ad units $adUnitIds")
    }
}
