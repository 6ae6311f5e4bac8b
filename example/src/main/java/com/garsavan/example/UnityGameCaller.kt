/*
 * Plays the part of a game script calling the bridge. start builds the init and mediation JSON by
 * hand from ExampleConfig and passes a callback to initializeWithUnitySdkVersion. Inside that
 * callback it logs a custom event, creates and shows a bottom-centre banner, and loads an
 * interstitial that it shows only after a load success. The pending set is the shared state: say
 * removes a name on each ad's final callback, and isDone, which the host polls, holds once the
 * banner and the interstitial have both finished.
 */
package com.garsavan.example

import android.app.Activity
import com.garsavan.GarsavanInitCallback
import com.garsavan.ads.GarsavanAd
import com.garsavan.ads.GarsavanAdError
import com.garsavan.ads.GarsavanAdsAdViewCallback
import com.garsavan.ads.GarsavanAdsLoadCallback
import com.garsavan.ads.GarsavanAdsShowCallback
import com.garsavan.unity_bridge.UnityBridge
import com.unity3d.player.UnityPlayer

/**
 * What a Unity game's C# does through `UnityBridge` statics (each callback object stands for the
 * game's AndroidJavaProxy): init with JSON strings, a banner at a position, an interstitial loaded
 * and shown, a custom event. Every callback it gets is printed.
 */
class UnityGameCaller(private val unityActivity: Activity) {

    private val pending = mutableSetOf("interstitial", "banner")

    /** True once the interstitial and the banner have each reached a last callback. */
    val isDone: Boolean get() = pending.isEmpty()

    fun start() {
        // None of the bridge calls below take an activity argument; this static is set first so it
        // holds the game's activity before any of them run.
        UnityPlayer.currentActivity = unityActivity
        val c = ExampleConfig
        // Values are spliced in raw, so they must contain no quote or backslash for the JSON to
        // stay valid.
        val initConfigJson = """{"apiKey":"${c.apiKey}","appId":"${c.appId}","userId":"${c.userId}",""" +
            """"parameters":{"customDomain":"${c.customDomain}"}}"""
        // mediationType carries the enum name (MAX or LevelPlay), not mediatorName.
        val mediationInfoJson = """{"mediationType":"${c.mediation.name}","key":"${c.mediationKey}"}"""
        say("initializeWithUnitySdkVersion $initConfigJson $mediationInfoJson")
        // Everything after init waits for this callback; if init never reports, nothing loads and
        // the host fails after 30 s.
        UnityBridge.initializeWithUnitySdkVersion(initConfigJson, mediationInfoJson, GarsavanInitCallback { response ->
            say("onInit: $response")
            UnityBridge.logCustomEvent("levelCompleted", """{"level":3,"stars":2}""")
            UnityBridge.createBannerWithPosition(c.bannerUnit, "BottomCenter", object : GarsavanAdsAdViewCallback {
                override fun onAdLoadSuccess(garsavanAd: GarsavanAd) = say("banner onAdLoadSuccess: ${garsavanAd.brief()}", "banner")
                override fun onAdLoadFailed(garsavanAdError: GarsavanAdError) = say("banner onAdLoadFailed: $garsavanAdError", "banner")
                override fun onAdClicked(garsavanAd: GarsavanAd) = say("banner onAdClicked: ${garsavanAd.brief()}")
                override fun onAdRevenuePaid(garsavanAd: GarsavanAd) = say("banner onAdRevenuePaid: ${garsavanAd.brief()}")
            })
            // The show uses the same unit id as the create. The banner's finished state comes only
            // from its load callbacks.
            UnityBridge.showBanner(c.bannerUnit)
            loadAndShowInterstitial(c.interstitialUnit)
        }, null, null, "8.1.0")
    }

    private fun loadAndShowInterstitial(unit: String) {
        UnityBridge.loadInterstitial(unit, object : GarsavanAdsLoadCallback {
            override fun onAdLoadSuccess(garsavanAd: GarsavanAd) {
                say("interstitial onAdLoadSuccess: ${garsavanAd.brief()}")
                // No activity is passed here, and nothing follows the interstitial, so its hide or
                // show failure simply ends it.
                UnityBridge.showInterstitial(unit, "level_complete", null, object : GarsavanAdsShowCallback {
                    override fun onAdShowSuccess(garsavanAd: GarsavanAd) = say("interstitial onAdShowSuccess: ${garsavanAd.brief()}")
                    override fun onAdClicked(garsavanAd: GarsavanAd) = say("interstitial onAdClicked: ${garsavanAd.brief()}")
                    override fun onAdRevenuePaid(garsavanAd: GarsavanAd) = say("interstitial onAdRevenuePaid: ${garsavanAd.brief()}")
                    override fun onAdRewarded(garsavanAd: GarsavanAd) = say("interstitial onAdRewarded: ${garsavanAd.brief()}")
                    override fun onAdHidden(garsavanAd: GarsavanAd) = say("interstitial onAdHidden: ${garsavanAd.brief()}", "interstitial")
                    override fun onAdShowFailed(garsavanAd: GarsavanAd, garsavanAdError: GarsavanAdError) =
                        say("interstitial onAdShowFailed: $garsavanAdError", "interstitial")
                })
            }

            override fun onAdLoadFailed(garsavanAdError: GarsavanAdError) =
                say("interstitial onAdLoadFailed: $garsavanAdError", "interstitial")
        })
    }

    private fun say(line: String, finished: String? = null) {
        println("[unity] $line")
        finished?.let { pending -= it }
    }
}
