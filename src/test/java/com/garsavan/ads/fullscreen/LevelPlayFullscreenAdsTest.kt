/*
 * Runs interstitial and rewarded ads end to end through GarsavanSdk.ads with LevelPlay as the
 * mediator, and checks both the callbacks the app receives and the events the stub backend
 * records. The companion builds one SDK and backend lazily, and every test shares them, so
 * LevelPlayTestControl's no-fill and click lists are set inside that init before any load. setUp
 * reads `sdk` so that init runs before the first test. Backend assertions filter events by ad unit
 * or load id because earlier tests leave their own events behind.
 */
package com.garsavan.ads.fullscreen

import com.garsavan.GarsavanSdk
import com.garsavan.GarsavanUserGroup
import com.garsavan.ads.GarsavanAdInternal
import com.garsavan.ads.GarsavanMediationInfo.GarsavanMediationType
import com.garsavan.internal.di.DependencyContainer
import com.garsavan.testing.SdkTestEnv
import com.garsavan.testing.SdkTestEnv.awaitEvent
import com.garsavan.testing.SdkTestEnv.text
import com.garsavan.testing.SdkTestEnv.waitUntil
import com.garsavan.testing.activity
import com.garsavan.testing.load
import com.garsavan.testing.show
import com.unity3d.mediation.LevelPlayTestControl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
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
        // Touching the lazy value runs the one-time init on the first test; later tests reuse the
        // same SDK and backend.
        sdk
    }

    @Test
    fun interstitialLoadsAndShowsThroughLevelPlay() {
        val loaded = load { ads.loadInterstitial("publisher-inter", it) }
        assertEquals("lp-inter-fallback", loaded.ad!!.adUnitId)
        // The high unit's no-fill still reaches the backend as a bid response, tagged with the
        // LevelPlay mediator.
        val high = sdk.backend.awaitEvent("bidResponse") { it.text("cpmFloorAdUnitId") == "lp-inter-high" }
        assertEquals("false", high.text("isFilled"))
        assertEquals("levelplay", high.text("mediator"))

        val shown = show { ads.showInterstitial(activity, "publisher-inter", "lp-place", null, it) }
        // "clicked" is present only because the fallback unit is in
        // LevelPlayTestControl.clickAdUnitIds.
        assertEquals(listOf("success", "revenue", "clicked", "hidden"), shown.names())
        val ad = shown.ad("revenue") as GarsavanAdInternal
        assertEquals("lp-inter-fallback", ad.adUnitId)
        assertEquals("lp-place", ad.placementTag)
        val revenue = sdk.backend.awaitEvent("estimatedAdRevenue") { it.text("adLoadId") == ad.adLoadId }
        assertEquals("levelplay", revenue.text("mediator"))
        assertEquals("US", revenue.text("mediationCountryCode"))
        assertEquals(0.01, revenue.text("totalAmount")!!.toDouble(), 0.0)
        sdk.backend.awaitEvent("adHidden") { it.text("adLoadId") == ad.adLoadId }
        // The consumed fallback is loaded again under a new load id.
        sdk.backend.awaitEvent("bidResponse") {
            // A differing load id tells the refill apart from the bid response of the ad just
            // shown.
            it.text("cpmFloorAdUnitId") == "lp-inter-fallback" && it.text("isFilled") == "true" &&
                it.text("adLoadId") != ad.adLoadId
        }
        waitUntil { ads.isInterstitialReady("publisher-inter") }
    }

    @Test
    fun rewardedLoadsAndShowsThroughLevelPlay() {
        val loaded = load { ads.loadRewarded("publisher-rv", it) }
        assertEquals("REWARD", loaded.ad!!.adFormat)
        val shown = show { ads.showRewarded(activity, "publisher-rv", "lp-rv", null, it) }
        assertEquals(listOf("success", "revenue", "rewarded", "hidden"), shown.names())
        // Both rewarded units can fill, so either may be the one shown.
        assertTrue(shown.ad("rewarded").adUnitId in setOf("lp-rewarded-high", "lp-rewarded-fallback"))
        waitUntil { ads.isRewardedReady("publisher-rv") }
    }

    private class Sdk {
        val backend = SdkTestEnv.startBackend()

        init {
            // These lists must be set before init so the first waterfall already sees the no-fill
            // and the click.
            LevelPlayTestControl.noFillAdUnitIds += "lp-inter-high"
            LevelPlayTestControl.clickAdUnitIds += "lp-inter-fallback"
            SdkTestEnv.setOnline()
            val response = SdkTestEnv.initSdk(
                SdkTestEnv.config(backend, appId = "demo-app-levelplay", apiKey = "demo-levelplay-key"),
                SdkTestEnv.mediation(GarsavanMediationType.LevelPlay),
            )
            // Fails setup with the whole response if the backend did not place the user in TRIAL,
            // instead of letting the tests run a holdout flow.
            check(response.smartFloors?.userGroup == GarsavanUserGroup.TRIAL) { "init fell back: $response" }
            waitUntil { DependencyContainer.configRepository.strategy != null }
        }
    }

    companion object {
        private val sdk by lazy { Sdk() }
    }
}
