/*
 * Covers the holdout path under AppLovin MAX: loads, readiness, show failures, publisher extra
 * parameters and expired-ad reload callbacks. Results are observed through GarsavanSdk.ads,
 * through MaxTestControl's record of the ad instances it built and through the stub backend's
 * events. The companion initializes the SDK once with the default MAX mediation. setUp asserts on
 * every run that the backend returned HOLDOUT, which also forces that init. MaxTestControl's
 * no-fill list and instances last for the whole class, so each test keeps to its own ad unit ids.
 */
package com.garsavan.ads.fullscreen

import android.os.Looper
import com.applovin.mediation.MaxTestControl
import com.garsavan.GarsavanSdk
import com.garsavan.GarsavanUserGroup
import com.garsavan.ads.GarsavanAd
import com.garsavan.ads.GarsavanAdError
import com.garsavan.testing.SdkTestEnv
import com.garsavan.testing.SdkTestEnv.awaitEvent
import com.garsavan.testing.SdkTestEnv.text
import com.garsavan.testing.SdkTestEnv.waitUntil
import com.garsavan.testing.activity
import com.garsavan.testing.load
import com.garsavan.testing.show
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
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
        // Reading the user group here triggers the lazy init and stops every test if the backend
        // chose another group.
        assertEquals(GarsavanUserGroup.HOLDOUT, sdk.userGroup)
    }

    @Test
    fun holdoutLoadUsesTheGivenAdUnit() {
        val loaded = load { ads.loadInterstitial("holdout-given", it) }
        assertEquals("holdout-given", loaded.ad!!.adUnitId)
        // No waterfall: the backend's unit is never built.
        assertTrue(MaxTestControl.interstitialAds.none { it.adUnitId == "holdout-inter" })
        val bid = sdk.backend.awaitEvent("bidResponse") { it.text("cpmFloorAdUnitId") == "holdout-given" }
        assertEquals("true", bid.text("isHoldout"))
        assertEquals("true", bid.text("isFilled"))

        // Added only now and to an id no other test uses, so earlier loads are unaffected.
        MaxTestControl.noFillAdUnitIds += "holdout-empty"
        val failed = load { ads.loadInterstitial("holdout-empty", it) }
        // The mediation's own no-fill error, with its 204 code, is passed to the app unchanged.
        assertEquals(GarsavanAdError("No Fill", "holdout-empty", 204), failed.error)
    }

    @Test
    fun readyOnlyWhileALoadedAdIsWaiting() {
        assertFalse(ads.isInterstitialReady("ready-inter"))
        load { ads.loadInterstitial("ready-inter", it) }
        assertTrue(ads.isInterstitialReady("ready-inter"))
        // Readiness is kept per format and per ad unit: the same id as rewarded, or another
        // interstitial id, is not ready.
        assertFalse(ads.isRewardedReady("ready-inter"))
        assertFalse(ads.isInterstitialReady("ready-other"))

        val shown = show { ads.showInterstitial(activity, "ready-inter", "place", null, it) }
        assertEquals(listOf("success", "revenue", "hidden"), shown.names())
        // The show consumed the only loaded ad, so readiness is gone as soon as the show
        // completes.
        assertFalse(ads.isInterstitialReady("ready-inter"))
    }

    @Test
    fun showBeforeLoadFailsWithTheReason() {
        val shown = show { ads.showInterstitial(activity, "never-loaded", "place", null, it) }
        assertEquals(listOf("failed"), shown.names())
        // The SDK builds this error itself with two arguments only, unlike the mediation no-fill
        // above.
        assertEquals(GarsavanAdError("Show error: No loaded INTER ad.", "never-loaded"), shown.error)
        val event = sdk.backend.awaitEvent("adShowFailed") { it.text("unfilledReason")?.contains("No loaded INTER ad") == true }
        // The backend event wraps the same message in a format-specific prefix.
        assertEquals("Show failed for INTER, Error: Show error: No loaded INTER ad.", event.text("unfilledReason"))
        assertEquals("true", event.text("isHoldout"))
    }

    @Test
    fun extraParametersReachTheAdInstances() {
        // A fresh object lets assertSame prove that this very instance reaches the ad, not an
        // equal copy.
        val local = Any()
        // Set before the instance exists: kept and handed over when the load builds it.
        ads.setInterstitialExtraParameter("extras-inter", "publisher-key", "before")
        ads.setInterstitialLocalExtraParameter("extras-inter", "publisher-local", local)
        load { ads.loadInterstitial("extras-inter", it) }
        val inter = MaxTestControl.interstitialAds.single { it.adUnitId == "extras-inter" }
        assertEquals("before", inter.extraParameters["publisher-key"])
        assertSame(local, inter.localExtraParameters["publisher-local"])
        // Setting null removes the key from the live instance.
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
        // Thread-safe lists, since the reload callbacks may arrive off the test thread.
        val inter = CopyOnWriteArrayList<Pair<GarsavanAd, GarsavanAd>>()
        val rewarded = CopyOnWriteArrayList<Pair<GarsavanAd, GarsavanAd>>()
        ads.setInterstitialExpiredAdReloadedCallback { expired, new -> inter += expired to new }
        ads.setRewardedExpiredAdReloadedCallback { expired, new -> rewarded += expired to new }
        load { ads.loadInterstitial("expiring-inter", it) }
        load { ads.loadRewarded("expiring-rv", it) }

        assertEquals(1, MaxTestControl.expireAndReload("expiring-inter"))
        waitUntil { inter.isNotEmpty() }
        // The expired ad and its replacement both belong to the unit that expired.
        assertEquals(listOf("expiring-inter", "expiring-inter"), inter.single().toList().map { it.adUnitId })
        assertEquals(1, MaxTestControl.expireAndReload("expiring-rv"))
        waitUntil { rewarded.isNotEmpty() }
        assertEquals("REWARD", rewarded.single().second.adFormat)
        // The rewarded reload did not add an interstitial callback.
        assertEquals(1, inter.size)

        // A reload that fails is no replacement: no callback, and the unit is no longer ready.
        MaxTestControl.noFillAdUnitIds += "expiring-inter"
        assertEquals(1, MaxTestControl.expireAndReload("expiring-inter"))
        // When nothing should happen there is no event to wait for, so the main looper is drained
        // to run any posted callback before its absence is asserted.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, inter.size)
        assertFalse(ads.isInterstitialReady("expiring-inter"))
    }

    private class Sdk {
        val backend = SdkTestEnv.startBackend()
        /**
         * Only the user group is kept from the init response; setUp asserts it.
         */
        val userGroup = SdkTestEnv.run {
            setOnline()
            initSdk(config(backend, appId = "demo-app-holdout", apiKey = "demo-holdout-key"), mediation())
        }.smartFloors?.userGroup
    }

    companion object {
        private val sdk by lazy { Sdk() }
    }
}
