/*
 * Tests UnityBanners directly, outside the bridge, with a fixed safe area of 10, 20, 30, 40 px so
 * margins can be checked exactly. Each test builds its own UnityBanners for banners or MRECs. The
 * backend and SDK start once per class through the companion, while the activity is new for each
 * test. Views are found by waiting for MaxTestControl to list the unit's MaxAdView and taking its
 * GarsavanAdView parent. Under xhdpi, 1 dp is 2 px, so a 50 dp banner is 100 px high and a 300 by
 * 250 dp MREC is 600 by 500 px.
 */
package com.garsavan.unity_bridge.internal

import android.app.Activity
import android.graphics.Color
import android.graphics.Insets
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.DisplayCutout
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.widget.FrameLayout
import com.applovin.mediation.MaxTestControl
import com.applovin.mediation.ads.MaxAdView
import com.garsavan.ads.GarsavanAdView
import com.garsavan.ads.GarsavanMediationInfo.GarsavanMediationType
import com.garsavan.stubs.backend.StubBackend
import com.garsavan.testing.RecordingViewListener
import com.garsavan.testing.SdkTestEnv.config
import com.garsavan.testing.SdkTestEnv.initSdk
import com.garsavan.testing.SdkTestEnv.mediation
import com.garsavan.testing.SdkTestEnv.setOnline
import com.garsavan.testing.SdkTestEnv.startBackend
import com.garsavan.testing.SdkTestEnv.unityActivity
import com.garsavan.testing.SdkTestEnv.waitUntil
import com.garsavan.unity_bridge.internal.UnityBanners.AdViewPosition
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import kotlin.concurrent.thread

/** UnityBanners' rules: positions, coordinates and sizes inside the safe area, buffering, auto-refresh and the one-view overlay. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class UnityBannersTest {

    private lateinit var activity: Activity
    /**
     * Used as px insets: left 10, top 20, right 30, bottom 40.
     */
    private val safeArea = Rect(10, 20, 30, 40)

    @Before
    fun setUp() {
        setOnline()
        activity = unityActivity()
        if (backend == null) {
            backend = startBackend()
            initSdk(config(backend), mediation())
        }
    }

    /**
     * Hands out a copy each time, so nothing UnityBanners does to the Rect can change safeArea for
     * later calls.
     */
    private fun banners(isMrec: Boolean) = UnityBanners(activity, isMrec, { GarsavanMediationType.MAX }, { Rect(safeArea) })

    @Test
    fun positionNamesMapToGravitiesInsideTheSafeArea() {
        val vertical = mapOf("Top" to Gravity.TOP, "Center" to Gravity.CENTER_VERTICAL, "Bottom" to Gravity.BOTTOM)
        val horizontal = mapOf("Left" to Gravity.START, "Center" to Gravity.CENTER_HORIZONTAL, "Right" to Gravity.END)
        // Builds nine names, vertical part first: "Top" and "Left" give "TopLeft", and "Center"
        // with "Center" gives "Centered"; each name maps to both gravities ORed together.
        val expected = vertical.flatMap { (v, vGravity) ->
            horizontal.map { (h, hGravity) -> (if (v == h) "Centered" else v + h) to (vGravity or hGravity) }
        }
        val banners = banners(isMrec = false)
        val mrecs = banners(isMrec = true)
        for ((name, gravity) in expected) {
            banners.createAdView("banner-$name", AdViewPosition.fromString(name), RecordingViewListener())
            mrecs.createAdView("mrec-$name", AdViewPosition.fromString(name), RecordingViewListener())
            val banner = params("banner-$name")
            val mrec = params("mrec-$name")
            // Banners fill the width at 100 px high, whatever the position.
            assertEquals(name, listOf(gravity, ViewGroup.LayoutParams.MATCH_PARENT, 100), listOf(banner.gravity, banner.width, banner.height))
            assertEquals(name, listOf(gravity, 600, 500), listOf(mrec.gravity, mrec.width, mrec.height))
            // MRECs take the safe area as their margins at every position.
            assertEquals(name, listOf(10, 20, 30, 40), listOf(mrec.leftMargin, mrec.topMargin, mrec.rightMargin, mrec.bottomMargin))
        }
        // Matching is case-sensitive: "bottomCenter" is not "BottomCenter".
        assertThrows(IllegalStateException::class.java) { AdViewPosition.fromString("bottomCenter") }
    }

    @Test
    fun coordinatesAreOffsetByTheSafeAreaAndLayoutModesDoNotMix() {
        val mrecs = banners(isMrec = true)
        mrecs.createAdView("mrec-xy", 10.7, 30.0, RecordingViewListener())
        val params = params("mrec-xy")
        assertEquals(listOf(Gravity.START or Gravity.TOP, 600, 500), listOf(params.gravity, params.width, params.height))
        // x = 10.7 dp is truncated to 10 dp (20 px), then offset like y by the safe area.
        assertEquals(listOf(10 + 20, 20 + 60, 30, 40), listOf(params.leftMargin, params.topMargin, params.rightMargin, params.bottomMargin))
        mrecs.updateAdPosition("mrec-xy", "BottomRight")
        // A named position does not replace the params of a coordinate-placed view; the banner
        // below checks the reverse.
        assertSame(params, params("mrec-xy"))

        val banners = banners(isMrec = false)
        banners.createAdView("banner-pos", AdViewPosition.TopCenter, RecordingViewListener())
        val bannerParams = params("banner-pos")
        banners.updateAdPosition("banner-pos", 5.0, 5.0)
        assertSame(bannerParams, params("banner-pos"))
    }

    @Test
    fun widthOverrideIsKeptWhenMovedAndRefusedWhereItDoesNotApply() {
        val banners = banners(isMrec = false)
        banners.createAdView("banner-w", AdViewPosition.BottomCenter, RecordingViewListener())
        // A width of 0 leaves the banner at MATCH_PARENT.
        banners.setWidth("banner-w", 0f)
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, params("banner-w").width)
        banners.setWidth("banner-w", 320.9f)
        banners.updateAdPosition("banner-w", "TopRight")
        // 320.9 dp is truncated to 320 dp, or 640 px, and the width survives the move to TopRight.
        assertEquals(listOf(Gravity.END or Gravity.TOP, 640, 100), params("banner-w").let { listOf(it.gravity, it.width, it.height) })
        // A negative width gives an adaptive height of 0.
        assertEquals(0.0, banners.getAdaptiveBannerHeight(-1.0), 0.0)

        val mrecs = banners(isMrec = true)
        mrecs.createAdView("mrec-w", AdViewPosition.Centered, RecordingViewListener())
        mrecs.setWidth("mrec-w", 320f)
        mrecs.setBackgroundColor("mrec-w", "#FF0000")
        // MRECs ignore both the width and the colour: they stay 600 by 500 px and transparent.
        assertEquals(listOf(600, 500), params("mrec-w").let { listOf(it.width, it.height) })
        assertEquals(Color.TRANSPARENT, (view("mrec-w").background as ColorDrawable).color)
        assertEquals(0.0, mrecs.getAdaptiveBannerHeight(320.0), 0.0)
    }

    @Test
    fun autoRefreshStopSurvivesCreationShowAndManualLoad() {
        val banners = banners(isMrec = false)
        // Stopped before the view exists: the stop is kept and applied when the view is created.
        banners.stopAutoRefresh("banner-r")
        banners.createAdView("banner-r", AdViewPosition.BottomCenter, RecordingViewListener())
        banners.show("banner-r")
        val first = maxView("banner-r")
        // The stop reaches the MaxAdView later, hence the wait.
        waitUntil { !first.isAutoRefreshEnabled }

        // A manual load builds a new MaxAdView: the stop must carry over to it.
        banners.load("banner-r")
        // The old view leaves MaxTestControl's list once it is replaced.
        waitUntil { MaxTestControl.adViews.none { it === first } }
        waitUntil { !maxView("banner-r").isAutoRefreshEnabled }

        banners.startAutoRefresh("banner-r")
        val current = maxView("banner-r")
        waitUntil { current.isAutoRefreshEnabled }
        // With auto-refresh on, a manual load is ignored; hiding stops it until the next show.
        banners.load("banner-r")
        banners.hide("banner-r")
        waitUntil { !current.isAutoRefreshEnabled }
        banners.show("banner-r")
        waitUntil { current.isAutoRefreshEnabled }
        // show did not rebuild the view: the MaxAdView is still the same one.
        assertSame(current, maxView("banner-r"))
    }

    @Test
    fun settingsGivenBeforeCreationAreAppliedOnceAndDestroyForgetsThem() {
        val banners = banners(isMrec = false)
        banners.setExtraParameterForKey("banner-b", "k", "v")
        banners.setLocalExtraParameterForKey("banner-b", "local", 3)
        banners.setCustomData("banner-b", "cd")
        // Placement is not buffered.
        banners.setPlacement("banner-b", "dropped")
        banners.setExtraParameterForKey("banner-gone", "k", "v")
        // Destroying a unit that has no view yet still drops what was buffered for it.
        banners.destroy("banner-gone")
        banners.createAdView("banner-b", AdViewPosition.TopLeft, RecordingViewListener())
        banners.createAdView("banner-gone", AdViewPosition.TopLeft, RecordingViewListener())

        val max = maxView("banner-b")
        // Buffered values, including a local extra of type Int, arrive once the view is created;
        // the placement does not.
        assertEquals(listOf("v", 3, "cd", null), listOf(max.extraParameters["k"], max.localExtraParameters["local"], max.adCustomData, max.adPlacement))
        // banner-gone starts without the extra that destroy discarded.
        assertFalse(maxView("banner-gone").extraParameters.containsKey("k"))
    }

    @Test
    fun overlayHoldsOneViewAtATimeAndHidesWhenEmpty() {
        val banners = banners(isMrec = false)
        banners.createAdView("banner-1", AdViewPosition.TopLeft, RecordingViewListener())
        val root = view("banner-1").parent as FrameLayout
        // The overlay is visible while it holds a view.
        assertEquals(View.VISIBLE, root.visibility)
        banners.createAdView("banner-2", AdViewPosition.BottomLeft, RecordingViewListener())
        assertNull(view("banner-1").parent)

        // Moving a detached view brings it back and detaches the other.
        banners.updateAdPosition("banner-1", "TopRight")
        assertSame(root, view("banner-1").parent)
        assertNull(view("banner-2").parent)
        banners.destroy("banner-1")
        // Destroying the attached view leaves the overlay empty and hidden.
        assertEquals(0, root.childCount)
        assertEquals(View.GONE, root.visibility)
    }

    @Test
    fun destroyAndCreateAgainFromTheGameThreadAttachesAFreshView() {
        val banners = banners(isMrec = false)
        banners.createAdView("banner-again", AdViewPosition.TopLeft, RecordingViewListener())
        val old = view("banner-again")
        val root = old.parent as FrameLayout
        // The game calls from its own thread: both calls return before destroy's UI task runs.
        thread {
            banners.destroy("banner-again")
            banners.createAdView("banner-again", AdViewPosition.BottomLeft, RecordingViewListener())
        }.join()
        // Runs the posted UI tasks in order: destroy, then create.
        shadowOf(Looper.getMainLooper()).idle()
        // Read from the overlay, not through view(), whose cache still holds the old view for this
        // unit.
        val attached = root.getChildAt(0) as GarsavanAdView
        assertNotSame(old, attached)
        banners.updateAdPosition("banner-again", "TopRight")
        // The move applies to the fresh view, not the destroyed one.
        assertEquals(Gravity.END or Gravity.TOP, (attached.layoutParams as FrameLayout.LayoutParams).gravity)
    }

    @Test
    fun safeAreaTakesTheLargerOfNavigationBarAndCutoutPerSide() {
        val insets = WindowInsets.Builder()
            .setInsets(WindowInsets.Type.navigationBars(), Insets.of(0, 0, 12, 48))
            .setDisplayCutout(DisplayCutout(Insets.of(5, 80, 0, 0), null, null, null, null))
            .build()
        // On each side the larger value wins: left max(0, 5) = 5, top max(0, 80) = 80, right
        // max(12, 0) = 12, bottom max(48, 0) = 48.
        assertEquals(Rect(5, 80, 12, 48), UnityBanners.computeSafeInsets(insets))
        assertEquals(Rect(), UnityBanners.computeSafeInsets(null))
    }

    /**
     * Caches each unit's view for the rest of the test; a unit that is destroyed and created again
     * keeps its old entry.
     */
    private val views = mutableMapOf<String, GarsavanAdView>()

    /** The ad view of [adUnitId]: the parent of its stand-in MaxAdView, once its load has run. */
    private fun view(adUnitId: String): GarsavanAdView = views.getOrPut(adUnitId) {
        // The cast fails if the MaxAdView is not inside a GarsavanAdView.
        maxView(adUnitId).parent as GarsavanAdView
    }

    private fun params(adUnitId: String) = view(adUnitId).layoutParams as FrameLayout.LayoutParams

    private fun maxView(adUnitId: String): MaxAdView {
        // Waits until the load has put the unit's MaxAdView in the list; single then throws if
        // there are two.
        waitUntil { MaxTestControl.adViews.any { it.adUnitId == adUnitId } }
        return MaxTestControl.adViews.single { it.adUnitId == adUnitId }
    }

    companion object {
        /**
         * Kept across the tests of the class, so setUp starts the backend and initializes only
         * once.
         */
        private var backend: StubBackend? = null
    }
}
