/*
 * Runs the SDK under LevelPlay mediation against a stub backend, through banner and MREC views, a
 * no-fill, privacy settings and Unity-positioned banners. Each test checks what reaches the
 * listener, the LevelPlay view and the backend events. setUp runs before every test, but it starts
 * the backend and calls initSdk only once, because backend lives in the companion object. All
 * tests therefore share one SDK and one event log, and each uses its own ad unit id. Callbacks
 * arrive asynchronously, so tests poll with waitUntil before asserting.
 */
package com.garsavan.ads

import android.view.ViewGroup
import com.garsavan.GarsavanSdk
import com.garsavan.ads.GarsavanMediationInfo.GarsavanMediationType
import com.garsavan.stubs.backend.StubBackend
import com.garsavan.testing.RecordingViewListener
import com.garsavan.testing.SdkTestEnv.config
import com.garsavan.testing.SdkTestEnv.context
import com.garsavan.testing.SdkTestEnv.initSdk
import com.garsavan.testing.SdkTestEnv.mediation
import com.garsavan.testing.SdkTestEnv.sent
import com.garsavan.testing.SdkTestEnv.setOnline
import com.garsavan.testing.SdkTestEnv.startBackend
import com.garsavan.testing.SdkTestEnv.text
import com.garsavan.testing.SdkTestEnv.unityActivity
import com.garsavan.testing.SdkTestEnv.waitUntil
import com.garsavan.unity_bridge.internal.UnityBanners
import com.unity3d.mediation.LevelPlay
import com.unity3d.mediation.LevelPlayAdSize
import com.unity3d.mediation.LevelPlayTestControl
import com.unity3d.mediation.banner.LevelPlayBannerAdView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 17 to 21 under LevelPlay: its banner views (also as Unity places them), privacy forwarding, MAX-only calls refused. */
@RunWith(RobolectricTestRunner::class)
class AdViewLevelPlayTest {

    /**
     * setOnline is applied for every test, while the null check limits backend start and SDK init
     * to the first test run in the class.
     */
    @Before
    fun setUp() {
        setOnline()
        if (backend == null) {
            backend = startBackend()
            initSdk(config(backend, appId = "demo-app-levelplay", apiKey = "demo-levelplay-key"), mediation(GarsavanMediationType.LevelPlay))
        }
    }

    @Test
    fun bannerAndMrecViewsLoadThroughLevelPlayAndSendEvents() {
        val banner = RecordingViewListener()
        val bannerView = GarsavanSdk.ads.createBannerAdView("lp-banner")
        bannerView.setListener(banner)
        bannerView.setPlacement("menu")
        // Not supported on LevelPlay: only a warning.
        bannerView.setCustomData("ignored")
        bannerView.load()
        val mrec = RecordingViewListener()
        val mrecView = GarsavanSdk.ads.createMrecAdView("lp-mrec")
        mrecView.setListener(mrec)
        mrecView.load()
        // Waiting for revenue callbacks on both listeners makes sure both loads have run through
        // before the views are inspected.
        waitUntil { banner.revenues.isNotEmpty() && mrec.revenues.isNotEmpty() }

        assertEquals(listOf("lp-banner", "lp-mrec"), listOf(banner.loaded.single().adUnitId, mrec.loaded.single().adUnitId))
        // The GarsavanAdView holds the LevelPlay banner view as its first child. The child's
        // config shows the size and placement that were forwarded.
        val lpBanner = bannerView.getChildAt(0) as LevelPlayBannerAdView
        assertSame(LevelPlayAdSize.BANNER, lpBanner.config.adSize)
        assertEquals("menu", lpBanner.config.placementName)
        assertSame(LevelPlayAdSize.MEDIUM_RECTANGLE, (mrecView.getChildAt(0) as LevelPlayBannerAdView).config.adSize)

        // Pausing and resuming auto-refresh reach the LevelPlay view asynchronously, hence the
        // polls on isAutoRefreshPaused.
        bannerView.stopAutoRefresh()
        waitUntil { lpBanner.isAutoRefreshPaused }
        bannerView.startAutoRefresh()
        waitUntil { !lpBanner.isAutoRefreshPaused }

        // bidResponse events give the mediator as "levelplay" together with the format label.
        assertEquals(listOf("levelplay", "BANNER"), sent("bidResponse", "lp-banner").let { listOf(it.text("mediator"), it.text("adFormat")) })
        assertEquals("MREC", sent("bidResponse", "lp-mrec").text("adFormat"))
        assertEquals("MREC", sent("estimatedAdRevenue", "lp-mrec").text("placementFormat"))

        bannerView.destroy()
        // destroy removes the LevelPlay child asynchronously, so the test waits for childCount to
        // reach zero.
        waitUntil { bannerView.childCount == 0 }
    }

    @Test
    fun noFillReachesListenerAndBackend() {
        // Adding the id to LevelPlayTestControl.noFillAdUnitIds makes loads for that ad unit fail
        // with no fill.
        LevelPlayTestControl.noFillAdUnitIds += "lp-nofill"
        val listener = RecordingViewListener()
        GarsavanSdk.ads.createMrecAdView("lp-nofill").apply { setListener(listener); load() }
        waitUntil { listener.failed.isNotEmpty() }

        // The listener gets the message prefixed with the format and code 509, and the backend
        // records the bid as unfilled.
        assertEquals(listOf("MREC ad load failed: No fill", 509), listener.failed.single().let { listOf(it.message, it.code) })
        assertEquals("false", sent("bidResponse", "lp-nofill").text("isFilled"))
    }

    @Test
    fun privacySettingsReachLevelPlayAndAreCarriedInLaterEvents() {
        GarsavanAds.getPrivacySettings().setHasUserConsent(true, context)
        GarsavanAds.getPrivacySettings().setDoNotSell(false, context)
        // Consent is forwarded as a boolean, while do-not-sell goes into LevelPlay metadata as the
        // string "false".
        assertEquals(listOf(true, "false"), listOf(LevelPlay.consent, LevelPlay.metaData["do_not_sell"]))

        val listener = RecordingViewListener()
        GarsavanSdk.ads.createBannerAdView("lp-consent").apply { setListener(listener); load() }
        waitUntil { listener.loaded.isNotEmpty() }

        // Privacy values set earlier appear as text in the later bidResponse event.
        assertEquals(listOf("true", "false"), sent("bidResponse", "lp-consent").let { listOf(it.text("hasUserConsent"), it.text("doNotSell")) })
    }

    @Test
    fun unityBannerWidthReachesLevelPlayAsAnAdaptiveSize() {
        // UnityBanners appends its container as the last child of the activity's content view,
        // with the GarsavanAdView inside it; the lookup below relies on that layout.
        val activity = unityActivity()
        val banners = UnityBanners(activity, false)
        banners.createAdView("lp-unity", UnityBanners.AdViewPosition.BottomCenter, RecordingViewListener())
        banners.setWidth("lp-unity", 400f)
        val view = activity.findViewById<ViewGroup>(android.R.id.content)!!.let { content ->
            ((content.getChildAt(content.childCount - 1) as ViewGroup).getChildAt(0) as GarsavanAdView)
        }
        // A width of 400 reaches LevelPlay as an adaptive size of 400 wide; the next line checks
        // its height is 50.
        waitUntil { (view.getChildAt(0) as? LevelPlayBannerAdView)?.config?.adSize?.width == 400 }
        assertEquals(50, (view.getChildAt(0) as LevelPlayBannerAdView).config.adSize.height)
    }

    @Test
    fun maxOnlyCallsAreRefusedUnderLevelPlay() {
        // Under LevelPlay, each MAX-only call throws IllegalArgumentException instead of acting.
        val max = GarsavanSdk.ads.Max
        assertThrows(IllegalArgumentException::class.java) { max.hasSupportedCmp() }
        assertThrows(IllegalArgumentException::class.java) { max.getTcfVendorConsentStatus(1) }
        assertThrows(IllegalArgumentException::class.java) { max.showCmpForExistingUser() }
        assertThrows(IllegalArgumentException::class.java) { max.setAdReviewCreativeIdListener { _, _ -> } }
        assertThrows(IllegalArgumentException::class.java) { max.trackEvent("levelUp", null) }
    }

    /**
     * Returns the event of that type for the ad unit from the shared backend, which setUp has
     * already started.
     */
    private fun sent(type: String, adUnitId: String) = backend!!.sent(type, adUnitId)

    companion object {
        // Kept in the companion object so the backend and the SDK initialized with it persist
        // across all tests of the class.
        private var backend: StubBackend? = null
    }
}
