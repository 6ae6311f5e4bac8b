/*
 * Runs the SDK under Robolectric to check two areas. The first is ad events reported through
 * GarsavanAdsExternalTracker: before initialization they are only logged, and after it they become
 * backend events. The second is UnityBridge's logging switch and its version query. The first test
 * initializes against StubBackend and reports one filled ad and one unfilled ad. It then flushes
 * until the backend holds the bid responses and the revenue event, and compares their fields as
 * text.
 */
package com.garsavan.events

import com.garsavan.BuildConfig
import com.garsavan.ads.GarsavanAdDto
import com.garsavan.ads.GarsavanAdsExternalTracker
import com.garsavan.testing.SdkTestEnv
import com.garsavan.testing.SdkTestEnv.awaitEvents
import com.garsavan.testing.SdkTestEnv.text
import com.garsavan.unity_bridge.UnityBridge
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/** Job 28 (ads loaded outside the SDK) and job 29 (logging switch, native SDK version). */
@RunWith(RobolectricTestRunner::class)
class TrackerAndLoggingJobTest {

    /**
     * Searches every message ShadowLog has captured so far in the test, not just those from the
     * latest call.
     */
    private fun logged(text: String) = ShadowLog.getLogs().any { text in it.msg }

    @Test
    fun externalAdsAreReportedOnlyOnceTheSdkIsInitialized() {
        // Logging is on only around the early calls, so the pre-initialization warning can be seen
        // in ShadowLog.
        UnityBridge.setLogEnabled(true)
        val early = GarsavanAdDto("ext-early", 0.3, "net", null, "INTER", null, 5)
        GarsavanAdsExternalTracker.notifyAdLoadAttempt("ext-early")
        GarsavanAdsExternalTracker.notifyAdRevenue(early)
        assertTrue(logged("notifyAdRevenue was called prior to initialization"))
        UnityBridge.setLogEnabled(false)

        val backend = SdkTestEnv.startBackend()
        SdkTestEnv.setOnline()
        SdkTestEnv.initSdk(SdkTestEnv.config(backend), null)
        val ad = GarsavanAdDto("ext-inter", 0.25, "SomeNetwork", "menu", "INTER", "cr-1", 120)
        GarsavanAdsExternalTracker.notifyAdLoadAttempt("ext-inter")
        GarsavanAdsExternalTracker.notifyAdLoadSuccess(ad)
        GarsavanAdsExternalTracker.notifyAdRevenue(ad)
        // No load attempt was reported for this unit: the event still goes out, marked as such.
        GarsavanAdsExternalTracker.notifyAdLoadFailed("ext-other", "no fill")

        // Keyed by ad unit; the key-set check below confirms the two events came from two
        // different units.
        val bids = backend.awaitEvents("bidResponse", 2).associateBy { it.text("cpmFloorAdUnitId") }
        val revenue = backend.awaitEvents("estimatedAdRevenue").single()
        val filled = bids.getValue("ext-inter")
        assertEquals("true", filled.text("isFilled"))
        assertEquals("0.25", filled.text("winningBidValue"))
        assertEquals("SomeNetwork", filled.text("adSource"))
        assertEquals("120", filled.text("latencyMillis"))
        // The same request id on the revenue event ties it to the load that succeeded.
        assertEquals(filled.text("requestId"), revenue.text("requestId"))
        assertEquals("ext-inter", revenue.text("cpmFloorAdUnitId"))
        assertEquals("0.25", revenue.text("totalAmount"))
        assertEquals("cr-1", revenue.text("creativeId"))
        val unfilled = bids.getValue("ext-other")
        assertEquals("false", unfilled.text("isFilled"))
        assertEquals("no fill", unfilled.text("unfilledReason"))
        assertTrue(unfilled.text("requestId")!!.startsWith("Missing request id"))
        // ext-early is absent: the calls made before initialization produced no events, even after
        // the SDK came up.
        assertEquals(setOf("ext-inter", "ext-other"), bids.keys)
        backend.stop()
    }

    @Test
    fun logSwitchAndNativeSdkVersion() {
        assertEquals(BuildConfig.SDK_VERSION_NAME, UnityBridge.getNativeSdkVersion())

        // trackEvent before any mediation init fails inside the bridge and is logged, not thrown.
        UnityBridge.setLogEnabled(false)
        UnityBridge.trackEvent("quiet", null)
        // Checked before the loud call, because ShadowLog keeps every message until the test ends.
        assertTrue(!logged("trackEvent failed"))
        UnityBridge.setLogEnabled(true)
        UnityBridge.trackEvent("loud", null)
        assertTrue(logged("trackEvent failed"))
        UnityBridge.setLogEnabled(false)
    }
}
