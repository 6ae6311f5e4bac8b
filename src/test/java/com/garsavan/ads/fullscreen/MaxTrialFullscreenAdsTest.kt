/*
 * Exercises the trial flow under AppLovin MAX through GarsavanSdk.ads. It covers the refusal of
 * calls made before mediation is ready, the waterfall over the backend's units, and shows with
 * their revenue, click and hide events. It also covers rewarded ads, the dropping of publisher
 * extras and the thread that revenue callbacks arrive on. The companion Sdk initializes once: it
 * probes load, show and readiness right after initialize returns, then waits for the init response
 * and the strategy. All tests share that SDK and MaxTestControl, so tearDown restores the revenue
 * delivery mode and logging, and loadMid waits until MID is ready so that a show lands on MID.
 */
package com.garsavan.ads.fullscreen

import com.applovin.mediation.MaxTestControl
import com.applovin.mediation.ads.MaxInterstitialAd
import com.garsavan.GarsavanInitResponse
import com.garsavan.GarsavanSdk
import com.garsavan.GarsavanUserGroup
import com.garsavan.ads.CallbackDelivery
import com.garsavan.ads.GarsavanAdInternal
import com.garsavan.ads.GarsavanAds
import com.garsavan.internal.di.DependencyContainer
import com.garsavan.internal.util.GarsavanLogger
import com.garsavan.testing.Loaded
import com.garsavan.testing.SdkTestEnv
import com.garsavan.testing.SdkTestEnv.awaitEvent
import com.garsavan.testing.SdkTestEnv.text
import com.garsavan.testing.SdkTestEnv.waitUntil
import com.garsavan.testing.Shown
import com.garsavan.testing.activity
import com.garsavan.testing.load
import com.garsavan.testing.show
import com.garsavan.unity_bridge.UnityBridge
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.JsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Jobs 10–13, 16 for a TRIAL user under AppLovin MAX (app `demo-app`, user-1): the backend's
 * waterfall `demo-inter-high` (no fill here) → `demo-inter-mid` (override floor 5.0, clicks) plus the
 * fallback `demo-inter-fallback`.
 */
@RunWith(RobolectricTestRunner::class)
class MaxTrialFullscreenAdsTest {

    private val ads get() = GarsavanSdk.ads

    @Before
    fun setUp() {
        SdkTestEnv.setOnline()
        sdk
    }

    @After
    fun tearDown() {
        // Restores the process-wide settings that the revenue delivery test changes, so later
        // tests get main-thread delivery and silent logs.
        GarsavanAds.setRevenueCallbackDelivery(CallbackDelivery.MAIN_THREAD)
        GarsavanLogger.enableLogs = false
    }

    @Test
    fun callsBeforeMediationIsInitializedAreRefusedAtOnce() {
        // Made right after initialize returned, before the MAX stand-in answered (see Sdk).
        assertTrue("answered inside the calls", sdk.gateAnsweredInline)
        assertEquals(NOT_INITIALIZED, sdk.gateLoad.error?.message)
        assertEquals(NOT_INITIALIZED, sdk.gateShow.error?.message)
        assertFalse(sdk.gateReady)
        // The refused load is still reported to the backend as an unfilled interstitial bid with
        // the same reason.
        val bid = sdk.backend.awaitEvent("bidResponse") { it.text("unfilledReason") == NOT_INITIALIZED }
        assertEquals("false", bid.text("isFilled"))
        assertEquals("INTER", bid.text("adFormat"))
        // The refused show is also reported, as a show failure.
        sdk.backend.awaitEvent("adShowFailed") {
            it.text("unfilledReason") == NOT_INITIALIZED && it.text("adFormat") == "INTER"
        }
    }

    @Test
    fun trialLoadRunsTheWaterfallOverTheBackendsAdUnits() {
        val loaded = load { ads.loadInterstitial("publisher-inter", it) }
        // Either MID or the fallback may be the ad reported to the load callback.
        assertTrue(loaded.ad!!.adUnitId in setOf(FALLBACK, MID))
        waitUntil { standIn(MID)?.isReady == true }
        assertTrue(ads.isInterstitialReady("publisher-inter"))
        // Strategy units are loaded, not the publisher's id; floors and mediation settings reach MAX.
        assertNull(standIn("publisher-inter"))
        assertEquals("5.00", standIn(MID)!!.extraParameters["jC7Fp"])
        // HIGH is given disable_auto_retries while the fallback instance is not.
        assertEquals("true", standIn(HIGH)!!.extraParameters["disable_auto_retries"])
        assertNull(standIn(FALLBACK)!!.extraParameters["disable_auto_retries"])

        val high = sdk.backend.awaitEvent("bidResponse") { it.text("cpmFloorAdUnitId") == HIGH }
        assertEquals("false", high.text("isFilled"))
        assertTrue(high.text("unfilledReason")!!.contains("No Fill"))
        val mid = sdk.backend.awaitEvent("bidResponse") { it.text("cpmFloorAdUnitId") == MID && it.text("isFilled") == "true" }
        // MID's winning bid equals its override floor of 5.0.
        assertEquals(5.0, mid.d("winningBidValue"), 0.0)
        assertEquals(5.0, mid.d("overrideBidFloor"), 0.0)
        assertEquals("false", mid.text("isFallbackAdUnit"))
        // Bid responses carry the request id of the strategy currently held.
        assertEquals(DependencyContainer.configRepository.strategy!!.requestId, mid.text("requestId"))
        val fallback = sdk.backend.awaitEvent("bidResponse") { it.text("cpmFloorAdUnitId") == FALLBACK }
        assertEquals("true", fallback.text("isFallbackAdUnit"))
    }

    @Test
    fun showInterstitialReportsEveryStepAndReloadsTheConsumedAd() {
        // With MID ready, the show below uses MID, which is set to click, so the callback list
        // includes "clicked".
        loadMid()
        val shown = show { ads.showInterstitial(activity, "publisher-inter", "level-end", "data", it) }
        assertEquals(listOf("success", "revenue", "clicked", "hidden"), shown.names())
        val ad = shown.ad("revenue") as GarsavanAdInternal
        assertEquals(MID, ad.adUnitId)
        // The revenue equals MID's 5.0 floor.
        assertEquals(5.0, ad.revenue!!, 0.0)
        assertEquals("level-end", ad.placementTag)

        val revenue = sdk.backend.awaitEvent("estimatedAdRevenue") { it.text("adLoadId") == ad.adLoadId }
        assertEquals(5.0, revenue.d("totalAmount"), 0.0)
        assertEquals(5.0, revenue.d("overrideBidFloor"), 0.0)
        assertEquals("level-end", revenue.text("placementTag"))
        // The mediator is "max" here, against "levelplay" in the LevelPlay tests.
        assertEquals("max", revenue.text("mediator"))
        sdk.backend.awaitEvent("adClicked") { it.text("adLoadId") == ad.adLoadId && it.text("cpmFloorAdUnitId") == MID }
        sdk.backend.awaitEvent("adHidden") { it.text("adLoadId") == ad.adLoadId && it.text("cpmFloorAdUnitId") == MID }

        // The loader was told: the waterfall runs again under a new load id and refills the unit.
        waitUntil { standIn(MID)!!.isReady }
        sdk.backend.awaitEvent("bidResponse") {
            it.text("cpmFloorAdUnitId") == MID && it.text("isFilled") == "true" && it.text("adLoadId") != ad.adLoadId
        }
    }

    @Test
    fun rewardedLoadAndShowRewardTheUser() {
        val loaded = load { ads.loadRewarded("publisher-rv", it) }
        assertEquals("REWARD", loaded.ad!!.adFormat)
        // Both rewarded units are built and ready before the show.
        waitUntil { MaxTestControl.rewardedAds.size == 2 && MaxTestControl.rewardedAds.all { it.isReady } }
        assertTrue(ads.isRewardedReady("publisher-rv"))

        val shown = show { ads.showRewarded(activity, "publisher-rv", "rv-place", null, it) }
        assertEquals(listOf("success", "revenue", "rewarded", "hidden"), shown.names())
        val ad = shown.ad("rewarded") as GarsavanAdInternal
        assertTrue(ad.adUnitId in setOf("demo-rewarded-high", "demo-rewarded-fallback"))
        val revenue = sdk.backend.awaitEvent("estimatedAdRevenue") { it.text("adLoadId") == ad.adLoadId }
        assertEquals("REWARD", revenue.text("placementFormat"))
        assertEquals("rv-place", revenue.text("placementTag"))
        // All units being ready again shows that the consumed rewarded unit was reloaded.
        waitUntil { MaxTestControl.rewardedAds.all { it.isReady } }
    }

    @Test
    fun extraParametersOfTrialUsersAreDropped() {
        loadMid()
        // The publisher keys are set on MID directly, yet a trial user's extras never reach the
        // instance.
        ads.setInterstitialExtraParameter(MID, "publisher-key", "value")
        ads.setInterstitialLocalExtraParameter(MID, "publisher-local", "value")
        assertNull(standIn(MID)!!.extraParameters["publisher-key"])
        assertNull(standIn(MID)!!.localExtraParameters["publisher-local"])
    }

    @Test
    fun revenueCallbackIsDeliveredOnTheChosenThread() {
        // Log lines are collected through a listener into a thread-safe list.
        val logs = CopyOnWriteArrayList<String>()
        val listener = object : GarsavanLogger.LoggerListener {
            override fun onLog(tag: String, msg: String) { logs += msg }
        }
        GarsavanLogger.addListener(listener)
        try {
            // NATIVE_THREAD: called straight from the collecting code, before the posted success.
            GarsavanAds.setRevenueCallbackDelivery(CallbackDelivery.NATIVE_THREAD)
            loadMid()
            val native = show { ads.showInterstitial(activity, "publisher-inter", "native", null, it) }
            // Under NATIVE_THREAD the revenue callback runs before success, which is posted.
            assertEquals(listOf("revenue", "success", "clicked", "hidden"), native.names())

            // The bridge takes the mode by name; logging is turned on only after this valid call,
            // so the next call's warning is what the test waits for.
            UnityBridge.setRevenueCallbackDelivery("MAIN_THREAD")
            GarsavanLogger.enableLogs = true
            UnityBridge.setRevenueCallbackDelivery("native")
            waitUntil { logs.any { it.contains("Unknown revenue callback delivery mode: native") } }
            // An unknown name is logged and ignored, which leaves MAIN_THREAD in place.
            assertEquals(CallbackDelivery.MAIN_THREAD, GarsavanAds.revenueCallbackDelivery)

            loadMid()
            val main = show { ads.showInterstitial(activity, "publisher-inter", "main", null, it) }
            assertEquals(listOf("success", "revenue", "clicked", "hidden"), main.names())
            // Every callback of this show ran on the main thread.
            assertTrue(main.onMainThread.all { it })
            waitUntil { standIn(MID)!!.isReady }
        } finally {
            // Removed in finally so that a failed assertion does not leave the listener collecting
            // for later tests.
            GarsavanLogger.removeListener(listener)
        }
    }

    private fun loadMid() {
        load { ads.loadInterstitial("publisher-inter", it) }
        // The load callback may report the fallback, so MID's own readiness is awaited.
        waitUntil { standIn(MID)?.isReady == true }
    }

    /**
     * Null when MaxTestControl has no interstitial of that unit, or more than one.
     */
    private fun standIn(adUnitId: String): MaxInterstitialAd? =
        MaxTestControl.interstitialAds.singleOrNull { it.adUnitId == adUnitId }

    /**
     * Reads a backend field as a number and throws if the field is missing.
     */
    private fun JsonObject.d(key: String) = text(key)!!.toDouble()

    /** The SDK of this class, initialized once; the gate is probed while MAX is still starting. */
    private class Sdk {
        val backend = SdkTestEnv.startBackend()
        val gateLoad = Loaded()
        val gateShow = Shown()
        val gateAnsweredInline: Boolean
        val gateReady: Boolean

        init {
            SdkTestEnv.setOnline()
            MaxTestControl.noFillAdUnitIds += HIGH
            MaxTestControl.clickAdUnitIds += MID
            var response: GarsavanInitResponse? = null
            // The response arrives through the callback later, so it is captured here and awaited
            // below.
            GarsavanSdk.initialize(SdkTestEnv.context, SdkTestEnv.config(backend), SdkTestEnv.mediation()) { response = it }
            // These calls happen while MAX is still starting, so each must be refused.
            GarsavanSdk.ads.loadInterstitial(HIGH, gateLoad)
            GarsavanSdk.ads.showInterstitial(activity, HIGH, null, null, gateShow)
            // True only if both refusals were delivered before the calls returned.
            gateAnsweredInline = gateLoad.error != null && gateShow.names() == listOf("failed")
            gateReady = GarsavanSdk.ads.isInterstitialReady(HIGH)
            waitUntil { response != null }
            // Fails setup with the response if the user is not in TRIAL.
            check(response!!.smartFloors?.userGroup == GarsavanUserGroup.TRIAL) { "init fell back: $response" }
            // The strategy comes from a background refresh after init; loads wait for it here.
            waitUntil { DependencyContainer.configRepository.strategy != null }
        }
    }

    companion object {
        private const val HIGH = "demo-inter-high"
        private const val MID = "demo-inter-mid"
        private const val FALLBACK = "demo-inter-fallback"
        /**
         * The message the gated calls fail with, shared by the load error, the show error and the
         * backend events.
         */
        private const val NOT_INITIALIZED = "Mediation SDK is not initialized"
        private val sdk by lazy { Sdk() }
    }
}
