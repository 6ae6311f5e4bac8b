/*
 * Reads every example setting once, when the object is first touched, from example.* system
 * properties. The defaults come from one of two sets chosen by the mediation type, and an explicit
 * property always wins over them. customDomain is the only setting not read here; it must be
 * assigned before its first read.
 */
package com.garsavan.example

import com.garsavan.ads.GarsavanAd
import com.garsavan.ads.GarsavanMediationInfo.GarsavanMediationType

/**
 * What an app would hard-code, read here from system properties so other input can be tried, e.g.
 * `-Dexample.mediation=LevelPlay -Dexample.appId=... -Dexample.interstitial=...`. The defaults are
 * apps of stubs/backend/settings.json; the ad unit ids are the fallback units a holdout user loads.
 */
object ExampleConfig {
    /**
     * valueOf needs the exact enum name, MAX or LevelPlay. Any other value, such as max, throws
     * IllegalArgumentException when the object is first accessed.
     */
    val mediation: GarsavanMediationType =
        GarsavanMediationType.valueOf(System.getProperty("example.mediation", "MAX"))
    private val max = mediation == GarsavanMediationType.MAX

    val appId: String = prop("appId", if (max) "demo-app" else "demo-app-levelplay")
    val apiKey: String = prop("apiKey", if (max) "demo-api-key" else "demo-levelplay-key")
    val userId: String = prop("userId", "example-user")
    val mediationKey: String = prop("mediationKey", "example-mediation-key")
    val interstitialUnit: String = prop("interstitial", if (max) "demo-inter-fallback" else "lp-inter-fallback")
    val rewardedUnit: String = prop("rewarded", if (max) "demo-rewarded-fallback" else "lp-rewarded-fallback")
    val bannerUnit: String = prop("banner", if (max) "demo-banner" else "lp-banner")

    /** The backend the SDK is pointed at through the `customDomain` init parameter; set by the host. */
    lateinit var customDomain: String

    private fun prop(name: String, default: String): String = System.getProperty("example.$name", default)
}

/** One readable line about an ad handed to a callback. */
internal fun GarsavanAd.brief(): String =
    "$adUnitId ($adFormat) revenue=$revenue network=$networkName placement=$placementTag"
