/*
 * Checks two trial-only behaviours under MAX when high CPM units never fill. With swapRvInter on,
 * an interstitial serves a rewarded request; and the cooldown-group interstitial unit is skipped
 * during its cooldown. The companion SDK starts the stub backend with a copy of its settings file
 * in which only demo-app's rewarded format has the swap flag. It then marks the empty units in
 * MaxTestControl and waits for the strategy before any test loads.
 */
package com.garsavan.ads.fullscreen

import com.applovin.mediation.MaxTestControl
import com.garsavan.GarsavanSdk
import com.garsavan.GarsavanUserGroup
import com.garsavan.internal.di.DependencyContainer
import com.garsavan.stubs.backend.BackendSettings
import com.garsavan.stubs.backend.StubBackend
import com.garsavan.testing.Loaded
import com.garsavan.testing.SdkTestEnv
import com.garsavan.testing.SdkTestEnv.awaitEvent
import com.garsavan.testing.SdkTestEnv.text
import com.garsavan.testing.SdkTestEnv.waitUntil
import com.garsavan.testing.activity
import com.garsavan.testing.show
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Jobs 10 and 12 for a TRIAL MAX user when the high CPM units give no fill: `demo-app` served with
 * `swapRvInter` on for rewarded, every rewarded unit, `demo-inter-high` and `demo-inter-mid` (the
 * cooldown-group unit) empty, so only `demo-inter-fallback` ever loads.
 */
@RunWith(RobolectricTestRunner::class)
class MaxSwapAndCooldownTest {

    private val ads get() = GarsavanSdk.ads

    @Before
    fun setUp() {
        SdkTestEnv.setOnline()
        sdk
    }

    @Test
    fun rewardedSlotIsBackedByAnInterstitialWhenSwapIsOn() {
        // The bare Loaded() callback is not awaited; readiness is polled instead.
        ads.loadRewarded("publisher-rv", Loaded())
        waitUntil { ads.isRewardedReady("publisher-rv") }

        val shown = show { ads.showRewarded(activity, "publisher-rv", "rv-place", null, it) }
        assertEquals(listOf("success", "revenue", "rewarded", "hidden"), shown.names())
        assertEquals(FALLBACK, shown.ad("rewarded").adUnitId)
        // The ad keeps its INTER format although it was shown through the rewarded API.
        assertEquals("INTER", shown.ad("rewarded").adFormat)
        // Both loaders were told: the interstitial loop refills its consumed fallback.
        waitUntil { MaxTestControl.interstitialAds.single { it.adUnitId == FALLBACK }.isReady }
    }

    @Test
    fun cooldownGroupUnitIsSkippedAfterAFailedAttempt() {
        ads.loadInterstitial("publisher-inter", Loaded())
        // The first MID attempt really runs and fails; a later pass then reports MID as skipped,
        // because that failed attempt started the format's cooldown.
        val failed = sdk.backend.awaitEvent("bidResponse") { it.text("cpmFloorAdUnitId") == MID && it.text("adLoadId") != null }
        assertEquals("false", failed.text("isFilled"))
        val skipped = sdk.backend.awaitEvent("bidResponse") {
            it.text("cpmFloorAdUnitId") == MID && it.text("unfilledReason") == "skipped because of cooldown"
        }
        assertEquals("false", skipped.text("isFilled"))
        assertEquals("INTER", skipped.text("adFormat"))
        // Skip records carry the request id of the current strategy.
        assertEquals(DependencyContainer.configRepository.strategy!!.requestId, skipped.text("requestId"))
    }

    private class Sdk {
        val backend: StubBackend

        init {
            // The path is relative to the test's working directory.
            val settings = BackendSettings.load(File("stubs/backend/settings.json"))
            val app = settings.apps.getValue("demo-app")
            val rewarded = app.formats.getValue("rewarded").copy(swapRvInter = true)
            // Only demo-app's rewarded entry changes; the other apps and formats are copied as
            // they are.
            val swapping = settings.copy(apps = settings.apps + ("demo-app" to app.copy(formats = app.formats + ("rewarded" to rewarded))))
            backend = SdkTestEnv.startBackend(swapping)
            // Set before init, these leave demo-inter-fallback as the only unit that can fill.
            MaxTestControl.noFillAdUnitIds += listOf("demo-rewarded-high", "demo-rewarded-fallback", "demo-inter-high", MID)
            SdkTestEnv.setOnline()
            val response = SdkTestEnv.initSdk(SdkTestEnv.config(backend), SdkTestEnv.mediation())
            check(response.smartFloors?.userGroup == GarsavanUserGroup.TRIAL) { "init fell back: $response" }
            waitUntil { DependencyContainer.configRepository.strategy != null }
        }
    }

    companion object {
        private const val MID = "demo-inter-mid"
        private const val FALLBACK = "demo-inter-fallback"
        private val sdk by lazy { Sdk() }
    }
}
