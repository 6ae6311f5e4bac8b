package com.garsavan.ads.fullscreen

import android.app.Activity
import com.applovin.mediation.MaxTestControl
import com.garsavan.GarsavanSdk
import com.garsavan.GarsavanUserGroup
import com.garsavan.ads.GarsavanAd
import com.garsavan.ads.GarsavanAdError
import com.garsavan.ads.GarsavanAdsLoadCallback
import com.garsavan.ads.GarsavanAdsShowCallback
import com.garsavan.internal.di.DependencyContainer
import com.garsavan.stubs.backend.BackendSettings
import com.garsavan.stubs.backend.StubBackend
import com.garsavan.testing.SdkTestEnv
import com.garsavan.testing.SdkTestEnv.eventsOfType
import com.garsavan.testing.SdkTestEnv.waitUntil
import java.io.File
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
        ads.loadRewarded("publisher-rv", NoCallback)
        waitUntil { ads.isRewardedReady("publisher-rv") }

        val shown = Shown()
        ads.showRewarded(activity, "publisher-rv", "rv-place", null, shown)
        waitUntil { "hidden" in shown.names() }
        assertEquals(listOf("success", "revenue", "rewarded", "hidden"), shown.names())
        assertEquals(FALLBACK, shown.rewarded!!.adUnitId)
        assertEquals("INTER", shown.rewarded!!.adFormat)
        // Both loaders were told: the interstitial loop refills its consumed fallback.
        waitUntil { MaxTestControl.interstitialAds.single { it.adUnitId == FALLBACK }.isReady }
    }

    @Test
    fun cooldownGroupUnitIsSkippedAfterAFailedAttempt() {
        ads.loadInterstitial("publisher-inter", NoCallback)
        val failed = awaitEvent { it.s("cpmFloorAdUnitId") == MID && it.s("adLoadId") != null }
        assertEquals("false", failed.s("isFilled"))
        val skipped = awaitEvent { it.s("cpmFloorAdUnitId") == MID && it.s("unfilledReason") == "skipped because of cooldown" }
        assertEquals("false", skipped.s("isFilled"))
        assertEquals("INTER", skipped.s("adFormat"))
        assertEquals(DependencyContainer.configRepository.strategy!!.requestId, skipped.s("requestId"))
    }

    private fun awaitEvent(match: (JsonObject) -> Boolean): JsonObject {
        var tick = 0
        waitUntil {
            if (tick++ % 50 == 0) SdkTestEnv.pauseProcess()
            sdk.backend.eventsOfType("bidResponse").any(match)
        }
        return sdk.backend.eventsOfType("bidResponse").first(match)
    }

    private fun JsonObject.s(key: String) = (this[key] as? JsonPrimitive)?.contentOrNull

    private object NoCallback : GarsavanAdsLoadCallback {
        override fun onAdLoadSuccess(garsavanAd: GarsavanAd) {}
        override fun onAdLoadFailed(garsavanAdError: GarsavanAdError) {}
    }

    private class Shown : GarsavanAdsShowCallback {
        private val calls = CopyOnWriteArrayList<String>()
        @Volatile var rewarded: GarsavanAd? = null
        override fun onAdShowSuccess(garsavanAd: GarsavanAd) { calls += "success" }
        override fun onAdClicked(garsavanAd: GarsavanAd) { calls += "clicked" }
        override fun onAdRevenuePaid(garsavanAd: GarsavanAd) { calls += "revenue" }
        override fun onAdRewarded(garsavanAd: GarsavanAd) { rewarded = garsavanAd; calls += "rewarded" }
        override fun onAdHidden(garsavanAd: GarsavanAd) { calls += "hidden" }
        override fun onAdShowFailed(garsavanAd: GarsavanAd, garsavanAdError: GarsavanAdError) { calls += "failed" }
        fun names() = calls.toList()
    }

    private class Sdk {
        val backend: StubBackend

        init {
            // The shared host preparation (HTTP warm-up, loopback-only traffic) comes with startBackend.
            SdkTestEnv.startBackend().close()
            val settings = BackendSettings.load(File("stubs/backend/settings.json"))
            val app = settings.apps.getValue("demo-app")
            val rewarded = app.formats.getValue("rewarded").copy(swapRvInter = true)
            val swapping = settings.copy(apps = settings.apps + ("demo-app" to app.copy(formats = app.formats + ("rewarded" to rewarded))))
            backend = StubBackend(swapping, File.createTempFile("backend-events", ".jsonl"), log = {}).start()
            MaxTestControl.noFillAdUnitIds += listOf("demo-rewarded-high", "demo-rewarded-fallback", "demo-inter-high", MID)
            SdkTestEnv.setOnline()
            val response = SdkTestEnv.initSdk(SdkTestEnv.config(backend), SdkTestEnv.mediation())
            check(response.smartFloors?.userGroup == GarsavanUserGroup.TRIAL) { "init fell back: $response" }
            waitUntil { DependencyContainer.configRepository.strategy != null }
        }
    }

    private val activity: Activity get() = Companion.activity

    companion object {
        private const val MID = "demo-inter-mid"
        private const val FALLBACK = "demo-inter-fallback"
        private val sdk by lazy { Sdk() }
        private val activity by lazy { Robolectric.buildActivity(Activity::class.java).get() }
    }
}
