package com.garsavan.ads.fullscreen

import android.app.Activity
import com.garsavan.GarsavanSdk
import com.garsavan.GarsavanUserGroup
import com.garsavan.ads.GarsavanAd
import com.garsavan.ads.GarsavanAdError
import com.garsavan.ads.GarsavanAdInternal
import com.garsavan.ads.GarsavanAdsLoadCallback
import com.garsavan.ads.GarsavanAdsShowCallback
import com.garsavan.ads.GarsavanMediationInfo.GarsavanMediationType
import com.garsavan.internal.di.DependencyContainer
import com.garsavan.testing.SdkTestEnv
import com.garsavan.testing.SdkTestEnv.eventsOfType
import com.garsavan.testing.SdkTestEnv.waitUntil
import com.unity3d.mediation.LevelPlayTestControl
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Jobs 10–12 for a TRIAL user under LevelPlay (app `demo-app-levelplay`): `lp-inter-high` gives no
 * fill, so interstitials come from `lp-inter-fallback`; rewarded ads from either LevelPlay unit.
 */
@RunWith(RobolectricTestRunner::class)
class LevelPlayFullscreenAdsTest {

    private val ads get() = GarsavanSdk.ads

    @Before
    fun setUp() {
        SdkTestEnv.setOnline()
        sdk
    }

    @Test
    fun interstitialLoadsAndShowsThroughLevelPlay() {
        val loaded = load { ads.loadInterstitial("publisher-inter", it) }
        assertEquals("lp-inter-fallback", loaded.ad!!.adUnitId)
        val high = awaitEvent("bidResponse") { it.s("cpmFloorAdUnitId") == "lp-inter-high" }
        assertEquals("false", high.s("isFilled"))
        assertEquals("levelplay", high.s("mediator"))

        val shown = show { ads.showInterstitial(activity, "publisher-inter", "lp-place", null, it) }
        assertEquals(listOf("success", "revenue", "clicked", "hidden"), shown.names())
        val ad = shown.ad("revenue") as GarsavanAdInternal
        assertEquals("lp-inter-fallback", ad.adUnitId)
        assertEquals("lp-place", ad.placementTag)
        val revenue = awaitEvent("estimatedAdRevenue") { it.s("adLoadId") == ad.adLoadId }
        assertEquals("levelplay", revenue.s("mediator"))
        assertEquals("US", revenue.s("mediationCountryCode"))
        assertEquals(0.01, revenue.s("totalAmount")!!.toDouble(), 0.0)
        awaitEvent("adHidden") { it.s("adLoadId") == ad.adLoadId }
        // The consumed fallback is loaded again under a new load id.
        awaitEvent("bidResponse") {
            it.s("cpmFloorAdUnitId") == "lp-inter-fallback" && it.s("isFilled") == "true" && it.s("adLoadId") != ad.adLoadId
        }
        waitUntil { ads.isInterstitialReady("publisher-inter") }
    }

    @Test
    fun rewardedLoadsAndShowsThroughLevelPlay() {
        val loaded = load { ads.loadRewarded("publisher-rv", it) }
        assertEquals("REWARD", loaded.ad!!.adFormat)
        val shown = show { ads.showRewarded(activity, "publisher-rv", "lp-rv", null, it) }
        assertEquals(listOf("success", "revenue", "rewarded", "hidden"), shown.names())
        assertTrue(shown.ad("rewarded").adUnitId in setOf("lp-rewarded-high", "lp-rewarded-fallback"))
        waitUntil { ads.isRewardedReady("publisher-rv") }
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
        val calls = CopyOnWriteArrayList<Pair<String, GarsavanAd>>()
        override fun onAdShowSuccess(garsavanAd: GarsavanAd) { calls += "success" to garsavanAd }
        override fun onAdClicked(garsavanAd: GarsavanAd) { calls += "clicked" to garsavanAd }
        override fun onAdRevenuePaid(garsavanAd: GarsavanAd) { calls += "revenue" to garsavanAd }
        override fun onAdRewarded(garsavanAd: GarsavanAd) { calls += "rewarded" to garsavanAd }
        override fun onAdHidden(garsavanAd: GarsavanAd) { calls += "hidden" to garsavanAd }
        override fun onAdShowFailed(garsavanAd: GarsavanAd, garsavanAdError: GarsavanAdError) { calls += "failed" to garsavanAd }
        fun names() = calls.map { it.first }
        fun ad(name: String) = calls.first { it.first == name }.second
    }

    private fun load(call: (GarsavanAdsLoadCallback) -> Unit): Loaded =
        Loaded().also { call(it); waitUntil { it.ad != null || it.error != null } }

    private fun show(call: (GarsavanAdsShowCallback) -> Unit): Shown =
        Shown().also { call(it); waitUntil { it.names().any { n -> n == "hidden" || n == "failed" } } }

    private class Sdk {
        val backend = SdkTestEnv.startBackend()

        init {
            LevelPlayTestControl.noFillAdUnitIds += "lp-inter-high"
            LevelPlayTestControl.clickAdUnitIds += "lp-inter-fallback"
            SdkTestEnv.setOnline()
            val response = SdkTestEnv.initSdk(
                SdkTestEnv.config(backend, appId = "demo-app-levelplay", apiKey = "demo-levelplay-key"),
                SdkTestEnv.mediation(GarsavanMediationType.LevelPlay),
            )
            check(response.smartFloors?.userGroup == GarsavanUserGroup.TRIAL) { "init fell back: $response" }
            waitUntil { DependencyContainer.configRepository.strategy != null }
        }
    }

    private val activity: Activity get() = Companion.activity

    companion object {
        private val sdk by lazy { Sdk() }
        private val activity by lazy { Robolectric.buildActivity(Activity::class.java).get() }
    }
}
