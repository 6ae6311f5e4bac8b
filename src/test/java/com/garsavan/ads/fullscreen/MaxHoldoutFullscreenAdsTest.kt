package com.garsavan.ads.fullscreen

import android.app.Activity
import android.os.Looper
import com.applovin.mediation.MaxTestControl
import com.garsavan.GarsavanSdk
import com.garsavan.GarsavanUserGroup
import com.garsavan.ads.GarsavanAd
import com.garsavan.ads.GarsavanAdError
import com.garsavan.ads.GarsavanAdsLoadCallback
import com.garsavan.ads.GarsavanAdsShowCallback
import com.garsavan.testing.SdkTestEnv
import com.garsavan.testing.SdkTestEnv.eventsOfType
import com.garsavan.testing.SdkTestEnv.waitUntil
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Jobs 10, 11, 13–15 for a HOLDOUT user under AppLovin MAX (app `demo-app-holdout`): loads go to
 * the ad unit the app names. Each test uses its own ad unit ids, so the tests share no ad.
 */
@RunWith(RobolectricTestRunner::class)
class MaxHoldoutFullscreenAdsTest {

    private val ads get() = GarsavanSdk.ads

    @Before
    fun setUp() {
        SdkTestEnv.setOnline()
        assertEquals(GarsavanUserGroup.HOLDOUT, sdk.userGroup)
    }

    @Test
    fun holdoutLoadUsesTheGivenAdUnit() {
        val loaded = load { ads.loadInterstitial("holdout-given", it) }
        assertEquals("holdout-given", loaded.ad!!.adUnitId)
        // No waterfall: the backend's unit is never built.
        assertTrue(MaxTestControl.interstitialAds.none { it.adUnitId == "holdout-inter" })
        val bid = awaitEvent("bidResponse") { it.s("cpmFloorAdUnitId") == "holdout-given" }
        assertEquals("true", bid.s("isHoldout"))
        assertEquals("true", bid.s("isFilled"))

        MaxTestControl.noFillAdUnitIds += "holdout-empty"
        val failed = load { ads.loadInterstitial("holdout-empty", it) }
        assertEquals(GarsavanAdError("No Fill", "holdout-empty", 204), failed.error)
    }

    @Test
    fun readyOnlyWhileALoadedAdIsWaiting() {
        assertFalse(ads.isInterstitialReady("ready-inter"))
        load { ads.loadInterstitial("ready-inter", it) }
        assertTrue(ads.isInterstitialReady("ready-inter"))
        assertFalse(ads.isRewardedReady("ready-inter"))
        assertFalse(ads.isInterstitialReady("ready-other"))

        val shown = show { ads.showInterstitial(activity, "ready-inter", "place", null, it) }
        assertEquals(listOf("success", "revenue", "hidden"), shown.names())
        assertFalse(ads.isInterstitialReady("ready-inter"))
    }

    @Test
    fun showBeforeLoadFailsWithTheReason() {
        val shown = show { ads.showInterstitial(activity, "never-loaded", "place", null, it) }
        assertEquals(listOf("failed"), shown.names())
        assertEquals(GarsavanAdError("Show error: No loaded INTER ad.", "never-loaded"), shown.error)
        val event = awaitEvent("adShowFailed") { it.s("unfilledReason")?.contains("No loaded INTER ad") == true }
        assertEquals("Show failed for INTER, Error: Show error: No loaded INTER ad.", event.s("unfilledReason"))
        assertEquals("true", event.s("isHoldout"))
    }

    @Test
    fun extraParametersReachTheAdInstances() {
        val local = Any()
        // Set before the instance exists: kept and handed over when the load builds it.
        ads.setInterstitialExtraParameter("extras-inter", "publisher-key", "before")
        ads.setInterstitialLocalExtraParameter("extras-inter", "publisher-local", local)
        load { ads.loadInterstitial("extras-inter", it) }
        val inter = MaxTestControl.interstitialAds.single { it.adUnitId == "extras-inter" }
        assertEquals("before", inter.extraParameters["publisher-key"])
        assertSame(local, inter.localExtraParameters["publisher-local"])
        ads.setInterstitialExtraParameter("extras-inter", "publisher-key", null)
        assertNull(inter.extraParameters["publisher-key"])

        // Set on a live instance: applied at once.
        load { ads.loadRewarded("extras-rv", it) }
        ads.setRewardedAdExtraParameter("extras-rv", "rv-key", "after")
        ads.setRewardedAdLocalExtraParameter("extras-rv", "rv-local", 7)
        val rewarded = MaxTestControl.rewardedAds.single { it.adUnitId == "extras-rv" }
        assertEquals("after", rewarded.extraParameters["rv-key"])
        assertEquals(7, rewarded.localExtraParameters["rv-local"])
    }

    @Test
    fun expiredAdReloadedIsReportedPerFormat() {
        val inter = CopyOnWriteArrayList<Pair<GarsavanAd, GarsavanAd>>()
        val rewarded = CopyOnWriteArrayList<Pair<GarsavanAd, GarsavanAd>>()
        ads.setInterstitialExpiredAdReloadedCallback { expired, new -> inter += expired to new }
        ads.setRewardedExpiredAdReloadedCallback { expired, new -> rewarded += expired to new }
        load { ads.loadInterstitial("expiring-inter", it) }
        load { ads.loadRewarded("expiring-rv", it) }

        assertEquals(1, MaxTestControl.expireAndReload("expiring-inter"))
        waitUntil { inter.isNotEmpty() }
        assertEquals(listOf("expiring-inter", "expiring-inter"), inter.single().toList().map { it.adUnitId })
        assertEquals(1, MaxTestControl.expireAndReload("expiring-rv"))
        waitUntil { rewarded.isNotEmpty() }
        assertEquals("REWARD", rewarded.single().second.adFormat)
        assertEquals(1, inter.size)

        // A reload that fails is no replacement: no callback, and the unit is no longer ready.
        MaxTestControl.noFillAdUnitIds += "expiring-inter"
        assertEquals(1, MaxTestControl.expireAndReload("expiring-inter"))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, inter.size)
        assertFalse(ads.isInterstitialReady("expiring-inter"))
    }

    private fun awaitEvent(type: String, match: (JsonObject) -> Boolean): JsonObject {
        var tick = 0
        waitUntil {
            if (tick++ % 50 == 0) SdkTestEnv.pauseProcess()
            sdk.backend.eventsOfType(type).any(match)
        }
        return sdk.backend.eventsOfType(type).first(match)
    }

    private fun JsonObject.s(key: String) = (this[key] as? JsonPrimitive)?.contentOrNull

    private class Loaded : GarsavanAdsLoadCallback {
        @Volatile var ad: GarsavanAd? = null
        @Volatile var error: GarsavanAdError? = null
        override fun onAdLoadSuccess(garsavanAd: GarsavanAd) { ad = garsavanAd }
        override fun onAdLoadFailed(garsavanAdError: GarsavanAdError) { error = garsavanAdError }
    }

    private class Shown : GarsavanAdsShowCallback {
        val calls = CopyOnWriteArrayList<String>()
        @Volatile var error: GarsavanAdError? = null
        override fun onAdShowSuccess(garsavanAd: GarsavanAd) { calls += "success" }
        override fun onAdClicked(garsavanAd: GarsavanAd) { calls += "clicked" }
        override fun onAdRevenuePaid(garsavanAd: GarsavanAd) { calls += "revenue" }
        override fun onAdRewarded(garsavanAd: GarsavanAd) { calls += "rewarded" }
        override fun onAdHidden(garsavanAd: GarsavanAd) { calls += "hidden" }
        override fun onAdShowFailed(garsavanAd: GarsavanAd, garsavanAdError: GarsavanAdError) {
            error = garsavanAdError
            calls += "failed"
        }
        fun names() = calls.toList()
    }

    private fun load(call: (GarsavanAdsLoadCallback) -> Unit): Loaded =
        Loaded().also { call(it); waitUntil { it.ad != null || it.error != null } }

    private fun show(call: (GarsavanAdsShowCallback) -> Unit): Shown =
        Shown().also { call(it); waitUntil { it.calls.any { n -> n == "hidden" || n == "failed" } } }

    private class Sdk {
        val backend = SdkTestEnv.startBackend()
        val userGroup = SdkTestEnv.run {
            setOnline()
            initSdk(config(backend, appId = "demo-app-holdout", apiKey = "demo-holdout-key"), mediation())
        }.smartFloors?.userGroup
    }

    private val activity: Activity get() = Companion.activity

    companion object {
        private val sdk by lazy { Sdk() }
        private val activity by lazy { Robolectric.buildActivity(Activity::class.java).get() }
    }
}
