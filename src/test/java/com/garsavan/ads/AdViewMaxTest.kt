/*
 * Runs the SDK under MAX mediation against one stub backend, started and initialized by the first
 * setUp and then shared by every test in the class. Tests create banner and MREC views, steer
 * outcomes through MaxTestControl's id sets, and wait for listener callbacks. They then compare
 * the MaxAdView that MaxTestControl recorded for the ad unit and the events the backend received.
 * Privacy settings and the Max functions are checked against AppLovinPrivacySettings and the
 * AppLovinSdk instance.
 */
package com.garsavan.ads

import com.applovin.mediation.MaxTestControl
import com.applovin.mediation.ads.MaxAdView
import com.applovin.sdk.AppLovinPrivacySettings
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkUtils
import com.garsavan.GarsavanSdk
import com.garsavan.R
import com.garsavan.stubs.backend.StubBackend
import com.garsavan.testing.RecordingViewListener
import com.garsavan.testing.SdkTestEnv.config
import com.garsavan.testing.SdkTestEnv.context
import com.garsavan.testing.SdkTestEnv.initSdk
import com.garsavan.testing.SdkTestEnv.mediation
import com.garsavan.testing.SdkTestEnv.sent
import com.garsavan.testing.SdkTestEnv.setOnline
import com.garsavan.testing.SdkTestEnv.startBackend
import com.garsavan.testing.SdkTestEnv.values
import com.garsavan.testing.SdkTestEnv.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 17, 18, 20 and 21/22 as an app runs them under MAX: banner and MREC views, privacy, `GarsavanSdk.ads.Max`. */
@RunWith(RobolectricTestRunner::class)
class AdViewMaxTest {

    /**
     * These are getters, so each use reads the current SDK objects rather than values captured
     * when the test instance was built.
     */
    private val max get() = GarsavanSdk.ads.Max
    private val sdk get() = AppLovinSdk.getInstance(context)

    @Before
    fun setUp() {
        setOnline()
        if (backend == null) {
            backend = startBackend()
            initSdk(config(backend), mediation())
        }
    }

    @Test
    fun bannerViewLoadsThroughMaxWithItsSettingsAndSendsEvents() {
        val listener = RecordingViewListener()
        val view = GarsavanSdk.ads.createBannerAdView("demo-banner")
        view.setListener(listener)
        view.setPlacement("home")
        view.setExtraParameterForKey("k", "v")
        view.setLocalExtraParameterForKey("local", 7)
        view.setCustomData("cd")
        // A harmless slip the view checks for: refresh before any load has no view to act on.
        view.startAutoRefresh()
        // Placement, extras, custom data and local extras set before load end up on the MaxAdView,
        // as the checks through standIn show.
        view.load()
        waitUntil { listener.revenues.isNotEmpty() }

        assertEquals(listOf("demo-banner", "home"), listener.loaded.single().let { listOf(it.adUnitId, it.placementTag) })
        val standIn = standIn("demo-banner")
        assertEquals("BANNER", standIn.format.label)
        // Banners get adaptive_banner=true added to the caller's extras; the MREC test shows MRECs
        // do not.
        assertEquals(mapOf("k" to "v", "adaptive_banner" to "true"), standIn.extraParameters)
        // Local extras keep their non-string type, here the Int 7.
        assertEquals(listOf(7, "cd", "home"), listOf(standIn.localExtraParameters["local"], standIn.adCustomData, standIn.adPlacement))
        view.stopAutoRefresh()
        // Auto-refresh changes reach the MaxAdView asynchronously, so the test polls
        // isAutoRefreshEnabled.
        waitUntil { !standIn.isAutoRefreshEnabled }
        view.startAutoRefresh()
        waitUntil { standIn.isAutoRefreshEnabled }

        val bid = sent("bidResponse", "demo-banner")
        // bidResponse values are sent as text, including the filled flag, and the mediator is
        // named "max".
        assertEquals(listOf("BANNER", "true", "home", "max"), bid.values("adFormat", "isFilled", "placementTag", "mediator"))
        // The revenue total equals MaxTestControl.DEFAULT_REVENUE in its toString form.
        assertEquals(MaxTestControl.DEFAULT_REVENUE.toString(), sent("estimatedAdRevenue", "demo-banner").values("totalAmount").single())
        view.destroy()
        // destroy removes the view from MaxTestControl.adViews, which is observed by polling.
        waitUntil { MaxTestControl.adViews.none { it.adUnitId == "demo-banner" } }
        // The banner_height resource equals 50 dp converted to pixels for this context.
        assertEquals(AppLovinSdkUtils.dpToPx(context, 50), context.resources.getDimensionPixelSize(R.dimen.banner_height))
    }

    @Test
    fun bannerNoFillAndClickReachListenerAndBackend() {
        // Ids in these sets make MAX fail the load with no fill, or report a click.
        MaxTestControl.noFillAdUnitIds += "banner-nofill"
        MaxTestControl.clickAdUnitIds += "banner-click"
        val failing = RecordingViewListener()
        GarsavanSdk.ads.createBannerAdView("banner-nofill").apply { setListener(failing); load() }
        val clicking = RecordingViewListener()
        GarsavanSdk.ads.createBannerAdView("banner-click").apply { setListener(clicking); load() }
        waitUntil { failing.failed.isNotEmpty() && clicking.clicked.isNotEmpty() }

        assertEquals(listOf("banner-nofill", "Banner ad load failed: No Fill"), failing.failed.single().let { listOf(it.adUnitId, it.description) })
        assertEquals("banner-click", clicking.clicked.single().adUnitId)
        // unfilledReason carries the same text the listener received as its description.
        assertEquals(listOf("false", "Banner ad load failed: No Fill"), sent("bidResponse", "banner-nofill").values("isFilled", "unfilledReason"))
        assertEquals("BANNER", sent("adClicked", "banner-click").values("adFormat").single())
    }

    @Test
    fun mrecViewLoadsAnMrecWithoutTheAdaptiveFlag() {
        val listener = RecordingViewListener()
        GarsavanSdk.ads.createMrecAdView("demo-mrec").apply { setListener(listener); load() }
        waitUntil { listener.revenues.isNotEmpty() }

        assertEquals("demo-mrec", listener.loaded.single().adUnitId)
        assertEquals("MREC", standIn("demo-mrec").format.label)
        // MRECs get no adaptive flag. Here the bid event gives the format under placementFormat,
        // and the revenue event gives it under adFormat.
        assertFalse(standIn("demo-mrec").extraParameters.containsKey("adaptive_banner"))
        assertEquals("MREC", sent("bidResponse", "demo-mrec").values("placementFormat").single())
        assertEquals("MREC", sent("estimatedAdRevenue", "demo-mrec").values("adFormat").single())
    }

    @Test
    fun privacySettingsReachMaxAndAreCarriedInLaterEvents() {
        GarsavanAds.getPrivacySettings().setHasUserConsent(true, context)
        GarsavanAds.getPrivacySettings().setDoNotSell(true, context)
        // Both settings are applied to AppLovinPrivacySettings as soon as they are set.
        assertTrue(AppLovinPrivacySettings.hasUserConsent(context) && AppLovinPrivacySettings.isDoNotSell(context))

        val listener = RecordingViewListener()
        GarsavanSdk.ads.createBannerAdView("banner-consent").apply { setListener(listener); load() }
        waitUntil { listener.revenues.isNotEmpty() }
        // Consent is withdrawn after the events went out. The events keep the values they were
        // sent with, while MAX reflects the new value.
        GarsavanAds.getPrivacySettings().setHasUserConsent(false, context)

        assertEquals(listOf("true", "true"), sent("bidResponse", "banner-consent").values("hasUserConsent", "doNotSell"))
        assertEquals("true", sent("estimatedAdRevenue", "banner-consent").values("hasUserConsent").single())
        assertFalse(AppLovinPrivacySettings.hasUserConsent(context))
    }

    /** The MAX functions as an app sees them; UnityBridgeTest runs each of them through its Unity twin. */
    @Test
    fun maxFunctionsAnswerTheAppDirectly() {
        // Vendor 755 is marked as consented and reads true; vendor 756 is unset and reads null,
        // not false.
        AppLovinPrivacySettings.tcfVendorConsents[755] = true
        assertEquals(listOf(true, null), listOf(max.getTcfVendorConsentStatus(755), max.getTcfVendorConsentStatus(756)))
        max.trackEvent("levelUp", mapOf("level" to "3"))
        // A harmless slip the code checks for: an empty event name is refused before it reaches MAX.
        assertThrows(IllegalArgumentException::class.java) { max.trackEvent("", null) }
        // Only the valid event reached MAX's event service, with its parameters unchanged.
        assertEquals(listOf("levelUp" to mapOf("level" to "3")), sdk.eventService.trackedEvents)
        max.setMuted(true)
        // setMuted writes to the AppLovin SDK settings, and isMuted reads the same state back.
        assertTrue(sdk.settings.isMuted && max.isMuted())
    }

    /**
     * Returns the single MaxAdView recorded for the ad unit and fails if there is none or more
     * than one.
     */
    private fun standIn(adUnitId: String): MaxAdView = MaxTestControl.adViews.single { it.adUnitId == adUnitId }

    private fun sent(type: String, adUnitId: String) = backend!!.sent(type, adUnitId)

    companion object {
        // Kept in the companion object so one backend and one SDK init serve every test in the
        // class.
        private var backend: StubBackend? = null
    }
}
