/*
 * Runs one complete app session against the SDK and prints every callback it gets. onCreate builds
 * a layout with an empty banner container and sets the privacy flags, then initializes the SDK
 * with the custom domain passed as an init parameter. Everything after that happens inside the
 * init callback: two analytics events, the banner load, then a chain in which the interstitial's
 * hide or failure starts the rewarded load. The pending set is the only shared state. Each ad's
 * final callback removes that ad's name through say, and isDone, which the host polls, becomes
 * true once all three names are gone.
 */
package com.garsavan.example

import android.app.Activity
import android.os.Bundle
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.garsavan.GarsavanInitConfig
import com.garsavan.GarsavanSdk
import com.garsavan.ads.GarsavanAd
import com.garsavan.ads.GarsavanAdError
import com.garsavan.ads.GarsavanAds
import com.garsavan.ads.GarsavanAdsAdViewCallback
import com.garsavan.ads.GarsavanAdsLoadCallback
import com.garsavan.ads.GarsavanAdsShowCallback
import com.garsavan.ads.GarsavanMediationInfo

/**
 * The Activity an app would write: consent, SDK init with mediation and a custom backend domain, a
 * banner in its layout, an interstitial then a rewarded ad, a purchase and a custom event. Every
 * callback it gets is printed.
 */
class ExampleActivity : Activity() {

    /**
     * Holds the names still waiting for a last callback. Clicks, revenue and show success never
     * remove a name; only a load failure, a hide or a show failure does. Example: the interstitial
     * is hidden and the rewarded load then fails, so the set holds only banner until the banner
     * loads or fails.
     */
    private val pending = mutableSetOf("interstitial", "rewarded", "banner")

    /** True once the interstitial, the rewarded ad and the banner have each reached a last callback. */
    val isDone: Boolean get() = pending.isEmpty()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val bannerContainer = FrameLayout(this)
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(TextView(context).apply { text = "Garsavan example" })
            addView(bannerContainer)
        })

        // The privacy flags are set before initialize is called, which getPrivacySettings allows.
        GarsavanAds.getPrivacySettings().setHasUserConsent(true, this)
        GarsavanAds.getPrivacySettings().setDoNotSell(false, this)

        // ExampleConfig.customDomain is lateinit, so the host must assign it before this Activity
        // is created; otherwise reading it here throws.
        val config = GarsavanInitConfig(
            ExampleConfig.apiKey, ExampleConfig.appId, ExampleConfig.userId,
            mapOf("customDomain" to ExampleConfig.customDomain),
        )
        val mediation = GarsavanMediationInfo(ExampleConfig.mediation, ExampleConfig.mediationKey)
        say("initialize ${config.appId} with ${mediation.mediationType} at ${ExampleConfig.customDomain}")
        // Ads and analytics start only inside this callback, and nothing in it branches on the
        // response, so a holdout user and a trial user run the same steps.
        GarsavanSdk.initialize(this, config, mediation) { response ->
            say("onInit: $response")
            GarsavanSdk.analytics.logPurchaseEvent("coins_100", "USD", 0.99, "success", null, "order-1", """{"screen":"shop"}""")
            GarsavanSdk.analytics.logCustomEvent("levelStarted", """{"level":1}""")
            // The banner and interstitial loads run side by side; only the two fullscreen ads are
            // chained.
            showBanner(bannerContainer)
            loadAndShowInterstitial()
        }
    }

    /**
     * The view is added to the container before load is called. A load success or failure marks
     * the banner finished, while clicks and revenue only print.
     */
    private fun showBanner(container: FrameLayout) {
        val banner = GarsavanSdk.ads.createBannerAdView(ExampleConfig.bannerUnit)
        banner.setListener(object : GarsavanAdsAdViewCallback {
            override fun onAdLoadSuccess(garsavanAd: GarsavanAd) = say("banner onAdLoadSuccess: ${garsavanAd.brief()}", "banner")
            override fun onAdLoadFailed(garsavanAdError: GarsavanAdError) = say("banner onAdLoadFailed: $garsavanAdError", "banner")
            override fun onAdClicked(garsavanAd: GarsavanAd) = say("banner onAdClicked: ${garsavanAd.brief()}")
            override fun onAdRevenuePaid(garsavanAd: GarsavanAd) = say("banner onAdRevenuePaid: ${garsavanAd.brief()}")
        })
        container.addView(banner)
        banner.load()
    }

    private fun loadAndShowInterstitial() {
        val unit = ExampleConfig.interstitialUnit
        GarsavanSdk.ads.loadInterstitial(unit, object : GarsavanAdsLoadCallback {
            override fun onAdLoadSuccess(garsavanAd: GarsavanAd) {
                say("interstitial onAdLoadSuccess: ${garsavanAd.brief()}")
                // Show is called only after a load success, with placement level_end and no custom
                // data. The ShowPrinter's next step starts the rewarded ad once this ad is hidden
                // or fails to show.
                GarsavanSdk.ads.showInterstitial(this@ExampleActivity, unit, "level_end", null,
                    ShowPrinter("interstitial") { loadAndShowRewarded() })
            }

            // A failed interstitial still moves on to the rewarded ad, so this one failure does
            // not leave rewarded pending for ever.
            override fun onAdLoadFailed(garsavanAdError: GarsavanAdError) {
                say("interstitial onAdLoadFailed: $garsavanAdError", "interstitial")
                loadAndShowRewarded()
            }
        })
    }

    private fun loadAndShowRewarded() {
        val unit = ExampleConfig.rewardedUnit
        GarsavanSdk.ads.loadRewarded(unit, object : GarsavanAdsLoadCallback {
            override fun onAdLoadSuccess(garsavanAd: GarsavanAd) {
                say("rewarded onAdLoadSuccess: ${garsavanAd.brief()}")
                // The rewarded ad is last in the chain, so its ShowPrinter has nothing to run
                // next.
                GarsavanSdk.ads.showRewarded(this@ExampleActivity, unit, "extra_life", "custom-data",
                    ShowPrinter("rewarded") {})
            }

            override fun onAdLoadFailed(garsavanAdError: GarsavanAdError) =
                say("rewarded onAdLoadFailed: $garsavanAdError", "rewarded")
        })
    }

    /** Prints every show callback of [name]; [next] runs once the ad is closed or failed to show. */
    private inner class ShowPrinter(private val name: String, private val next: () -> Unit) : GarsavanAdsShowCallback {
        override fun onAdShowSuccess(garsavanAd: GarsavanAd) = say("$name onAdShowSuccess: ${garsavanAd.brief()}")
        override fun onAdClicked(garsavanAd: GarsavanAd) = say("$name onAdClicked: ${garsavanAd.brief()}")
        override fun onAdRevenuePaid(garsavanAd: GarsavanAd) = say("$name onAdRevenuePaid: ${garsavanAd.brief()}")
        override fun onAdRewarded(garsavanAd: GarsavanAd) = say("$name onAdRewarded: ${garsavanAd.brief()}")
        /**
         * Hide and show failure are the two ends of a show. Both pass name to say, so the ad
         * leaves pending before next runs.
         */
        override fun onAdHidden(garsavanAd: GarsavanAd) {
            say("$name onAdHidden: ${garsavanAd.brief()}", name)
            next()
        }

        override fun onAdShowFailed(garsavanAd: GarsavanAd, garsavanAdError: GarsavanAdError) {
            say("$name onAdShowFailed: $garsavanAdError", name)
            next()
        }
    }

    /** Prints [line]; [finished] names what has reached its last callback. */
    private fun say(line: String, finished: String? = null) {
        println("[app] $line")
        // Removing a name that is already gone changes nothing, so a second last callback for the
        // same ad is harmless.
        finished?.let { pending -= it }
    }
}
