/*
 * Drives UnityBridge the way a Unity game does, with position names, JSON strings and callbacks.
 * It checks what reaches the mediation objects exposed by MaxTestControl, AppLovinSdk,
 * AppLovinPrivacySettings and LevelPlay, and what reaches StubBackend. setUp starts the backend
 * and initializes the SDK once per class, keeping both in the companion, but gives each test a new
 * activity. The bridge reports layouts as JSON in dp, while views are measured in px; under xhdpi,
 * 1 dp is 2 px.
 */
package com.garsavan.unity_bridge

import android.app.Activity
import android.graphics.drawable.ColorDrawable
import android.view.View
import com.applovin.mediation.MaxTestControl
import com.applovin.sdk.AppLovinPrivacySettings
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkConfiguration.ConsentDialogState
import com.garsavan.GarsavanSdk
import com.garsavan.ads.GarsavanAd
import com.garsavan.ads.GarsavanAdView
import com.garsavan.stubs.backend.StubBackend
import com.garsavan.testing.RecordingViewListener
import com.garsavan.testing.SdkTestEnv.awaitEvents
import com.garsavan.testing.SdkTestEnv.setOnline
import com.garsavan.testing.SdkTestEnv.startBackend
import com.garsavan.testing.SdkTestEnv.unityActivity
import com.garsavan.testing.SdkTestEnv.waitUntil
import com.unity3d.mediation.LevelPlay
import com.unity3d.player.UnityPlayer
import kotlinx.serialization.json.jsonPrimitive
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.util.Locale

/** Jobs 19 to 23 as a Unity game runs them through UnityBridge: banners and MRECs over its activity, privacy, CMP, MAX utilities, ad review. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class UnityBridgeTest {

    @Before
    fun setUp() {
        setOnline()
        // A full-screen activity without an action bar, like Unity's. UnityBridge binds its banner and
        // MREC managers to the activity current at their first use, so the banner test and the MREC
        // test each start on a fresh activity of their own.
        activity = unityActivity()
        UnityPlayer.currentActivity = activity
        // The companion outlives each test instance, so only the first test of the class starts
        // the backend and initializes; the other tests reuse both.
        if (backend == null) {
            backend = startBackend()
            var done = false
            // Configuration arrives as JSON text, as Unity sends it; customDomain aims the SDK at
            // StubBackend.
            UnityBridge.initializeWithUnitySdkVersion(
                """{"apiKey":"demo-api-key","appId":"demo-app","userId":"user-1","parameters":{"customDomain":"${backend!!.baseUrl}"}}""",
                """{"mediationType":"MAX","key":"mediation-key"}""",
                { done = true }, null, null, "2022.3.10",
            )
            waitUntil { done }
        }
    }

    @Test
    fun bannerIsPlacedShownResizedMovedAndDestroyed() {
        // Given before the banner exists: kept and applied when it is created.
        UnityBridge.setBannerLocalExtraParameter("unity-banner", "json", """{"a":1}""")
        val listener = RecordingViewListener()
        UnityBridge.createBannerWithPosition("unity-banner", "BottomCenter", listener)
        UnityBridge.setBannerExtraParameter("unity-banner", "k", "v")
        UnityBridge.setBannerCustomData("unity-banner", "cd")
        UnityBridge.stopBannerAutoRefresh("unity-banner")
        waitUntil { listener.loaded.isNotEmpty() }
        // The mediation view for the unit; single fails if there is none or more than one.
        val max = MaxTestControl.adViews.single { it.adUnitId == "unity-banner" }
        // The local extra, given as JSON text, arrives as a JSONObject.
        assertEquals(1, (max.localExtraParameters["json"] as JSONObject).getInt("a"))
        // Auto-refresh reads false after the stop call; the start call below turns it back on.
        assertEquals(listOf("v", "cd", false), listOf(max.extraParameters["k"], max.adCustomData, max.isAutoRefreshEnabled))
        UnityBridge.startBannerAutoRefresh("unity-banner")
        val view = adView("unity-banner")
        // Hidden until shown, then full width at the bottom.
        assertEquals(View.GONE, view.visibility)
        UnityBridge.showBanner("unity-banner")
        waitUntil { view.height > 0 }
        // The layout is in dp, so the decor height in px is halved and the 50 dp banner height
        // taken off: a 1280 px decor gives 640 - 50 = 590.
        val bottomY = (activity.window.decorView.height / 2 - 50).toString()
        assertEquals(listOf("0", bottomY, "360", "50"), layoutOf(UnityBridge.getBannerLayout("unity-banner")))

        // 320.9 dp is truncated to 320 dp, which the view draws 640 px wide.
        UnityBridge.setBannerWidth("unity-banner", 320.9f)
        UnityBridge.updateBannerPosition("unity-banner", "TopLeft")
        UnityBridge.setBannerBackgroundColor("unity-banner", "#FF0000")
        // A harmless slip the code checks for: a colour it cannot parse leaves the colour as it was.
        UnityBridge.setBannerBackgroundColor("unity-banner", "red!")
        waitUntil { view.width == 640 && view.top == 0 }
        assertEquals(listOf("0", "0", "320", "50"), layoutOf(UnityBridge.getBannerLayout("unity-banner")))
        // #FF0000 is parsed as opaque red, 0xFFFF0000.
        assertEquals(0xFFFF0000.toInt(), (view.background as ColorDrawable).color)

        UnityBridge.hideBanner("unity-banner")
        assertEquals(View.GONE, view.visibility)
        // Visibility changes at once, but auto-refresh on the mediation view is turned off later,
        // hence the wait.
        waitUntil { !MaxTestControl.adViews.single { it.adUnitId == "unity-banner" }.isAutoRefreshEnabled }
        UnityBridge.destroyBanner("unity-banner")
        // The wrapper is detached at once; the mediation view leaves MaxTestControl's list later.
        assertNull(view.parent)
        waitUntil { MaxTestControl.adViews.none { it.adUnitId == "unity-banner" } }
        assertEquals("", UnityBridge.getBannerLayout("unity-banner"))
        // Adaptive heights in dp for widths in dp: 320 gives 50, 728 gives 90, and 0 gives 0.
        assertEquals(listOf(50.0, 90.0, 0.0), listOf(320.0, 728.0, 0.0).map { UnityBridge.getAdaptiveBannerHeight(it) })
    }

    @Test
    fun mrecIsPlacedAtCoordinatesAndMoved() {
        val listener = RecordingViewListener()
        UnityBridge.createMrecWithCoords("unity-mrec", 10.7, 20.0, listener)
        UnityBridge.showMrec("unity-mrec")
        // Waits for both the load and a laid-out height before reading the layout.
        waitUntil { listener.loaded.isNotEmpty() && adView("unity-mrec").height > 0 }
        val view = adView("unity-mrec")
        // x = 10.7 dp is truncated to 10 dp.
        assertEquals(listOf("10", "20", "300", "250"), layoutOf(UnityBridge.getMrecLayout("unity-mrec")))

        UnityBridge.updateMrecPositionCoordinates("unity-mrec", 30.0, 40.0)
        // 30 dp is 60 px here, so left reaching 60 shows the move has been laid out.
        waitUntil { view.left == 60 }
        assertEquals(listOf("30", "40", "300", "250"), layoutOf(UnityBridge.getMrecLayout("unity-mrec")))
        assertEquals("MREC", MaxTestControl.adViews.single { it.adUnitId == "unity-mrec" }.format.label)

        // A harmless slip the code checks for: position names are exact.
        assertThrows(IllegalStateException::class.java) { UnityBridge.createMrecWithPosition("other-mrec", "centered", listener) }
        UnityBridge.destroyMrec("unity-mrec")
        assertNull(view.parent)
    }

    @Test
    fun privacySettingsReachTheMediation() {
        UnityBridge.setHasUserConsent(true)
        UnityBridge.setDoNotSell(true)
        // The later false overrides the first true, while do-not-sell stays set.
        UnityBridge.setHasUserConsent(false)
        assertEquals(listOf(false, true), listOf(AppLovinPrivacySettings.hasUserConsent(activity), AppLovinPrivacySettings.isDoNotSell(activity)))
        // LevelPlay takes consent as a boolean and do-not-sell as the metadata string "true".
        assertEquals(listOf(false, "true"), listOf(LevelPlay.consent, LevelPlay.metaData["do_not_sell"]))
    }

    @Test
    fun cmpAndConsentReadsComeFromMaxAsTriStates() {
        // Starts non-null so the wait below can tell that the callback ran and passed null.
        var completed: String? = "not called"
        UnityBridge.showCmpForExistingUserWithCallback { completed = it }
        UnityBridge.showCmpForExistingUser()
        waitUntil { completed == null }
        assertEquals(2, sdk.cmpService.showCount)
        assertFalse(UnityBridge.hasSupportedCmp())
        AppLovinPrivacySettings.tcfVendorConsents[755] = true
        AppLovinPrivacySettings.purposeConsents[1] = false
        AppLovinPrivacySettings.specialFeatureOptIns[1] = true
        // Tri-states are 1 for an entry set true, 0 for one set false and -1 for no entry. So
        // vendor 755 gives 1, vendor 1 and additional consent 89 give -1, purpose 1 gives 0, and
        // special feature 1 gives 1.
        assertEquals(
            listOf(1, -1, 0, 1, -1),
            listOf(
                UnityBridge.getTcfVendorConsentStatus(755), UnityBridge.getTcfVendorConsentStatus(1),
                UnityBridge.getPurposeConsentStatus(1), UnityBridge.getSpecialFeatureOptInStatus(1), UnityBridge.getAdditionalConsentStatus(89),
            ),
        )
    }

    @Test
    fun utilitiesReachMax() {
        // Parameters are tracked as strings: 3 becomes "3", the array keeps its JSON text, and the
        // null entry is dropped.
        UnityBridge.trackEvent("levelUp", """{"level":3,"tags":["a"],"skipped":null}""")
        // Harmless slips the bridge absorbs without throwing into Unity: parameters it cannot parse
        // are dropped, and an empty name never reaches MAX.
        UnityBridge.trackEvent("shopOpened", "{not json")
        UnityBridge.trackEvent("", null)
        assertEquals(listOf("levelUp" to mapOf("level" to "3", "tags" to """["a"]"""), "shopOpened" to emptyMap()), sdk.eventService.trackedEvents)
        UnityBridge.setExtraParameter("disable_b2b_ad_unit_ids", "x")
        assertEquals("x", sdk.settings.extraParameters["disable_b2b_ad_unit_ids"])
        UnityBridge.showMediationDebugger()
        UnityBridge.setMuted(true)
        assertTrue(sdk.isMediationDebuggerShown && sdk.settings.isMuted && UnityBridge.isMuted())
        // isSuccessfullyInitialized is true because setUp initialized the SDK through the bridge.
        assertEquals(listOf(false, true), listOf(UnityBridge.isTablet(), UnityBridge.isSuccessfullyInitialized()))
        assertEquals(Locale.getDefault().country, UnityBridge.getCountryCode())
        assertEquals(ConsentDialogState.UNKNOWN, UnityBridge.getConsentDialogState())
    }

    @Test
    fun adReviewCreativeIdReachesTheUnityListenerAndTheBackend() {
        val received = mutableListOf<Pair<String, GarsavanAd>>()
        UnityBridge.setAdReviewCreativeIdListener { creativeId, ad -> received += creativeId to ad }
        val listener = RecordingViewListener()
        // Created through GarsavanSdk directly, not through the bridge, yet the bridge's listener
        // still hears of it.
        GarsavanSdk.ads.createMrecAdView("review-mrec").apply { setListener(listener); load() }
        waitUntil { listener.loaded.isNotEmpty() }

        MaxTestControl.generateCreativeId("review-mrec", "creative-7")
        waitUntil { received.isNotEmpty() }
        assertEquals(listOf("creative-7", "review-mrec"), received.single().let { listOf(it.first, it.second.adUnitId) })
        // The same creative is also sent to the backend, along with the ad's format.
        val event = backend!!.awaitEvents("adReviewCreativeIdGenerated").single()
        assertEquals(listOf("creative-7", "MREC"), listOf("creativeId", "adFormat").map { event[it]!!.jsonPrimitive.content })

        // Null removes the listener, but the second creative still reaches the backend. Waiting
        // for that event first ensures the creative was handled before received is counted.
        UnityBridge.setAdReviewCreativeIdListener(null)
        MaxTestControl.generateCreativeId("review-mrec", "creative-8")
        backend!!.awaitEvents("adReviewCreativeIdGenerated", 2)
        assertEquals(1, received.size)
    }

    /**
     * The GarsavanAdView around the unit's mediation view; single throws until the load has
     * created it, so callers wait first.
     */
    private fun adView(adUnitId: String): GarsavanAdView =
        MaxTestControl.adViews.single { it.adUnitId == adUnitId }.parent as GarsavanAdView

    private fun layoutOf(json: String) = JSONObject(json).let { l -> listOf("origin_x", "origin_y", "width", "height").map { l.getString(it) } }

    private val sdk get() = AppLovinSdk.getInstance(activity)

    companion object {
        private var backend: StubBackend? = null
        private lateinit var activity: Activity
    }
}
