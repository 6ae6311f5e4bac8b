package com.garsavan.unity_bridge.internal

import android.app.Activity
import android.graphics.Color
import android.graphics.Rect
import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.annotation.VisibleForTesting
import com.applovin.mediation.MaxAdFormat
import com.applovin.sdk.AppLovinSdkUtils
import com.garsavan.GarsavanSdk
import com.garsavan.ads.GarsavanAdView
import com.garsavan.ads.GarsavanAdsAdViewCallback
import com.garsavan.ads.GarsavanMediationInfo
import com.garsavan.internal.di.DependencyContainer
import com.garsavan.internal.util.GarsavanLogger
import com.unity3d.mediation.LevelPlayAdSize
import org.json.JSONObject
import kotlin.math.max

class UnityBanners(
    private val activity: Activity,
    private val isMrec: Boolean,
    private val mediationTypeProvider: () -> GarsavanMediationInfo.GarsavanMediationType? =
        { DependencyContainer.getMediationType() },
    private val safeInsetsProvider: () -> Rect =
        { defaultSafeInsets(activity) },
) {
    enum class AdViewPosition {
        TopLeft,
        TopCenter,
        TopRight,
        CenterLeft,
        Centered,
        CenterRight,
        BottomLeft,
        BottomCenter,
        BottomRight;

        companion object {
            fun fromString(value: String): AdViewPosition {
                // The match is exact and case-sensitive, so "topLeft" throws. The names must match
                // the constants exactly.
                return entries.firstOrNull { it.name == value }
                    ?: throw IllegalStateException("Invalid AdViewPosition: $value")
            }
        }
    }

    private enum class LayoutMode { POSITION, COORDS }

    private val adsMap = mutableMapOf<String, GarsavanAdView>()
    private val layoutModeMap = mutableMapOf<String, LayoutMode>()
    private val disabledAutoRefreshAdUnitIds = mutableSetOf<String>()
    private val extraParametersToSetAfterCreate = mutableMapOf<String, MutableMap<String, String?>>()
    private val localExtraParametersToSetAfterCreate = mutableMapOf<String, MutableMap<String, Any?>>()
    private val customDataToSetAfterCreate = mutableMapOf<String, String?>()
    private val adFormatName = if (isMrec) "MREC" else "BANNER"

    private val rootView by lazy {
        FrameLayout(activity).apply {
            visibility = View.GONE
            // A non-clickable view does not consume touches, so taps on empty areas of this
            // full-screen overlay reach the content underneath.
            isClickable = false
        }
    }

    init {
        // Add the root view to the activity's content view at initialization
        activity.runOnUiThread {
            // addContentView places the overlay above the activity's existing content, filling the
            // window.
            activity.addContentView(rootView, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
            ))
        }
    }

    fun createAdView(adUnitId: String, position: AdViewPosition, callback: GarsavanAdsAdViewCallback) {
        val adView = retrieveOrCreateAdView(adUnitId, callback)
        layoutModeMap[adUnitId] = LayoutMode.POSITION
        GarsavanLogger.info(TAG, "createAdView called with position: $position")
        adView.load()
        // The stop is applied after load(), as in setWidth. A stopAutoRefresh call made before the
        // view existed is then honoured by this view.
        if (adUnitId in disabledAutoRefreshAdUnitIds) {
            adView.stopAutoRefresh()
        }
        activity.runOnUiThread {
            val layoutParams = createLayoutParams(position)
            attachAdView(adView, layoutParams)
            adView.visibility = View.GONE // Stays hidden until show() is called
        }
    }

    fun createAdView(adUnitId: String, xCoordinate: Double, yCoordinate: Double, callback: GarsavanAdsAdViewCallback) {
        val adView = retrieveOrCreateAdView(adUnitId, callback)
        layoutModeMap[adUnitId] = LayoutMode.COORDS
        GarsavanLogger.info(TAG, "createAdView called with coordinates: x=$xCoordinate, y=$yCoordinate")
        adView.load()
        if (adUnitId in disabledAutoRefreshAdUnitIds) {
            adView.stopAutoRefresh()
        }
        activity.runOnUiThread {
            val layoutParams = createLayoutParams(xCoordinate, yCoordinate)
            attachAdView(adView, layoutParams)
            adView.visibility = View.GONE // Stays hidden until show() is called
        }
    }

    fun updateAdPosition(adUnitId: String, position: String) {
        // An unknown position name throws here, on the calling thread, before anything is
        // dispatched to the UI thread.
        val layoutPosition = AdViewPosition.fromString(position)
        activity.runOnUiThread {
            val adView = adsMap[adUnitId] ?: run {
                GarsavanLogger.warn(TAG, "updateAdPosition called but $adFormatName not found for adUnitId: $adUnitId")
                return@runOnUiThread
            }
            // The layout mode is fixed by the createAdView overload used. Mixing the position and
            // coordinate overloads only logs a warning and leaves the layout unchanged.
            if (layoutModeMap[adUnitId] != LayoutMode.POSITION) {
                GarsavanLogger.warn(TAG, "updateAdPosition(position) was called for adUnitId '$adUnitId', " +
                    "but this ad uses coordinate (x, y) layout. Use updateAdPosition(adUnitId, xCoordinate, yCoordinate) instead.")
                return@runOnUiThread
            }
            val newLayoutParams = createLayoutParams(layoutPosition)
            val currentLayoutParams = adView.layoutParams as? FrameLayout.LayoutParams
            if (currentLayoutParams != null) {
                // Keep any explicit size already applied to the view
                if (currentLayoutParams.width > 0) newLayoutParams.width = currentLayoutParams.width
                if (currentLayoutParams.height > 0) newLayoutParams.height = currentLayoutParams.height
            }
            // attachAdView keeps only one child in rootView, so creating or moving another ad unit
            // detaches this one. In that case the view is re-attached, which in turn detaches the
            // other ad unit.
            if (adView.parent == rootView) {
                adView.layoutParams = newLayoutParams
            } else {
                attachAdView(adView, newLayoutParams)
            }
            GarsavanLogger.info(TAG, "Updated $adFormatName position for adUnitId: $adUnitId to $position")
        }
    }

    fun updateAdPosition(adUnitId: String, xCoordinate: Double, yCoordinate: Double) {
        activity.runOnUiThread {
            val adView = adsMap[adUnitId] ?: run {
                GarsavanLogger.warn(TAG, "updateAdPosition called but $adFormatName not found for adUnitId: $adUnitId")
                return@runOnUiThread
            }
            if (layoutModeMap[adUnitId] != LayoutMode.COORDS) {
                GarsavanLogger.warn(TAG, "updateAdPosition(xCoordinate, yCoordinate) was called for adUnitId '$adUnitId', " +
                    "but this ad uses position layout. Use updateAdPosition(adUnitId, position) instead.")
                return@runOnUiThread
            }
            val newLayoutParams = createLayoutParams(xCoordinate, yCoordinate)
            val currentLayoutParams = adView.layoutParams as? FrameLayout.LayoutParams
            if (currentLayoutParams != null) {
                // Keep any explicit size already applied to the view
                if (currentLayoutParams.width > 0) newLayoutParams.width = currentLayoutParams.width
                if (currentLayoutParams.height > 0) newLayoutParams.height = currentLayoutParams.height
            }
            if (adView.parent == rootView) {
                adView.layoutParams = newLayoutParams
            } else {
                attachAdView(adView, newLayoutParams)
            }
            GarsavanLogger.info(TAG, "Updated $adFormatName position for adUnitId: $adUnitId to coords (x=$xCoordinate, y=$yCoordinate)")
        }
    }

    // The callback is only attached when the view is first created. A later createAdView for the
    // same adUnitId reuses the existing view and its original listener.
    private fun retrieveOrCreateAdView(adUnitId: String, callback: GarsavanAdsAdViewCallback): GarsavanAdView =
        adsMap[adUnitId] ?: run {
            val adView = if (isMrec) {
                GarsavanSdk.ads.createMrecAdView(adUnitId)
            } else {
                GarsavanSdk.ads.createBannerAdView(adUnitId)
            }
            adView.setListener(callback)
            adView.setBackgroundColor(Color.TRANSPARENT)
            adsMap[adUnitId] = adView
            applyBufferedConfiguration(adUnitId, adView)
            adView
        }

    private fun applyBufferedConfiguration(adUnitId: String, adView: GarsavanAdView) {
        // remove() empties each buffer, so buffered values are applied exactly once, right after
        // creation and before createAdView's load().
        extraParametersToSetAfterCreate.remove(adUnitId)?.forEach { (key, value) ->
            adView.setExtraParameterForKey(key, value)
        }
        localExtraParametersToSetAfterCreate.remove(adUnitId)?.forEach { (key, value) ->
            adView.setLocalExtraParameterForKey(key, value)
        }
        // containsKey is used because a buffered null is a real value to apply. remove() both
        // returns it and clears the buffer.
        if (customDataToSetAfterCreate.containsKey(adUnitId)) {
            adView.setCustomData(customDataToSetAfterCreate.remove(adUnitId))
        }
    }

    private fun createLayoutParams(position: AdViewPosition): FrameLayout.LayoutParams {
        val (widthDp, heightDp) = getAdSizeDp()
        GarsavanLogger.info(TAG, "$adFormatName size: ${widthDp}x${heightDp} dp")
        // A position-mode banner spans the full width, and its height is the adaptive height for
        // the visible frame's width. An MREC uses the fixed MREC size.
        val widthPx = if (isMrec) AppLovinSdkUtils.dpToPx(activity, widthDp) else ViewGroup.LayoutParams.MATCH_PARENT
        return FrameLayout.LayoutParams(
            widthPx,
            AppLovinSdkUtils.dpToPx(activity, heightDp)
        ).apply {
            gravity = when (position) {
                AdViewPosition.TopLeft -> Gravity.START or Gravity.TOP
                AdViewPosition.TopCenter -> Gravity.CENTER_HORIZONTAL or Gravity.TOP
                AdViewPosition.TopRight -> Gravity.END or Gravity.TOP
                AdViewPosition.CenterLeft -> Gravity.START or Gravity.CENTER_VERTICAL
                AdViewPosition.Centered -> Gravity.CENTER
                AdViewPosition.CenterRight -> Gravity.END or Gravity.CENTER_VERTICAL
                AdViewPosition.BottomLeft -> Gravity.START or Gravity.BOTTOM
                AdViewPosition.BottomCenter -> Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM
                AdViewPosition.BottomRight -> Gravity.END or Gravity.BOTTOM
            }
            // Keep the ad view clear of the navigation bar and display cutout
            val insets = safeInsetsProvider()
            // With a MATCH_PARENT width, the left and right margins also narrow the banner by the
            // side insets.
            setMargins(insets.left, insets.top, insets.right, insets.bottom)
        }
    }

    private fun createLayoutParams(xCoordinate: Double, yCoordinate: Double): FrameLayout.LayoutParams {
        val (widthDp, heightDp) = getAdSizeDp()
        val widthPx = AppLovinSdkUtils.dpToPx(activity, widthDp)
        val heightPx = AppLovinSdkUtils.dpToPx(activity, heightDp)
        // toInt() truncates toward zero, so x = 10.7 dp is placed at 10 dp.
        val xPx = AppLovinSdkUtils.dpToPx(activity, xCoordinate.toInt())
        val yPx = AppLovinSdkUtils.dpToPx(activity, yCoordinate.toInt())
        GarsavanLogger.info(TAG, "$adFormatName size (coords): $widthDp x $heightDp dp at ($xCoordinate, $yCoordinate) dp")
        return FrameLayout.LayoutParams(widthPx, heightPx).apply {
            gravity = Gravity.START or Gravity.TOP
            // Coordinates are offset by the left/top safe-area insets
            val insets = safeInsetsProvider()
            // At density 2 with a top inset of 24 px, y = 30 dp gives a top margin of 24 + 60 = 84
            // px.
            setMargins(insets.left + xPx, insets.top + yPx, insets.right, insets.bottom)
        }
    }

    /**
     * Adaptive banner height (dp) for the given width. For LevelPlay this is LevelPlay's adaptive
     * height (falling back to AppLovin's when unavailable); for other mediation types it is
     * AppLovin's adaptive height.
     */
    private fun adaptiveBannerHeightDpFor(widthDp: Int): Int {
        // If LevelPlay returns no adaptive size, AppLovin's adaptive height is used instead.
        return if (mediationTypeProvider() == GarsavanMediationInfo.GarsavanMediationType.LevelPlay) {
            LevelPlayAdSize.createAdaptiveAdSize(activity, widthDp)?.height
                ?: MaxAdFormat.BANNER.getAdaptiveSize(widthDp, activity).height
        } else {
            MaxAdFormat.BANNER.getAdaptiveSize(widthDp, activity).height
        }
    }

    private fun getAdSizeDp(): Pair<Int, Int> {
        return if (isMrec) {
            MaxAdFormat.MREC.size.run { Pair(width, height) }
        } else {
            // Adaptive banner size to fit the current screen.
            val windowSize = Rect()
            // The visible display frame excludes the system bars, so the adaptive width follows
            // the usable window width.
            activity.window.decorView.getWindowVisibleDisplayFrame(windowSize)
            val widthDp = AppLovinSdkUtils.pxToDp(activity, windowSize.width())
            val heightDp = adaptiveBannerHeightDpFor(widthDp)
            Pair(widthDp, heightDp)
        }
    }

    private fun attachAdView(adView: GarsavanAdView, layoutParams: FrameLayout.LayoutParams) {
        // The root view holds only one ad view at a time
        rootView.removeAllViews()

        // Remove from previous parent if needed
        (adView.parent as? ViewGroup)?.removeView(adView)

        rootView.visibility = View.VISIBLE
        rootView.addView(adView, layoutParams)
    }

    fun show(adUnitId: String) {
        activity.runOnUiThread {
            val adView = adsMap[adUnitId] ?: run {
                GarsavanLogger.warn(TAG, "Show called but $adFormatName not found for adUnitId: $adUnitId")
                return@runOnUiThread
            }
            adView.visibility = View.VISIBLE
            if (adUnitId !in disabledAutoRefreshAdUnitIds) {
                adView.startAutoRefresh()
            }
        }
    }

    fun hide(adUnitId: String) {
        activity.runOnUiThread {
            val adView = adsMap[adUnitId] ?: run {
                GarsavanLogger.warn(TAG, "Hide called but $adFormatName not found for adUnitId: $adUnitId")
                return@runOnUiThread
            }
            adView.visibility = View.GONE
            // Hiding stops auto-refresh (without touching the user-controlled flag).
            // The next show() restarts it.
            adView.stopAutoRefresh()
        }
    }

    // load() is a manual load, only performed while auto-refresh is disabled via stopAutoRefresh.
    // While auto-refresh is enabled the view refreshes itself, so load() is ignored. If the
    // underlying view wasn't created yet, there's nothing to load and a warning is logged.
    fun load(adUnitId: String) {
        // Unlike show and hide, this runs on the calling thread rather than the UI thread.
        val adView = adsMap[adUnitId] ?: run {
            GarsavanLogger.warn(TAG, "load called but $adFormatName not found for adUnitId: $adUnitId")
            return
        }
        if (adUnitId !in disabledAutoRefreshAdUnitIds) {
            GarsavanLogger.warn(TAG, "load() ignored for adUnitId '$adUnitId': auto-refresh is enabled " +
                "and handles loading. Call stopAutoRefresh() first if you want to load manually.")
            return
        }
        adView.load()
        // The load builds a new underlying view, so the stop is re-applied after it, as in setWidth.
        adView.stopAutoRefresh()
    }

    fun startAutoRefresh(adUnitId: String) {
        // The flag is cleared even when no view exists, so a later createAdView and show() keep
        // auto-refresh on.
        disabledAutoRefreshAdUnitIds.remove(adUnitId)
        val adView = adsMap[adUnitId] ?: run {
            GarsavanLogger.warn(TAG, "startAutoRefresh called but $adFormatName not found for adUnitId: $adUnitId")
            return
        }
        adView.startAutoRefresh()
    }

    fun stopAutoRefresh(adUnitId: String) {
        // The flag is recorded before the lookup, so a stop requested before creation still
        // applies once createAdView runs.
        disabledAutoRefreshAdUnitIds.add(adUnitId)
        val adView = adsMap[adUnitId] ?: run {
            GarsavanLogger.warn(TAG, "stopAutoRefresh called but $adFormatName not found for adUnitId: $adUnitId")
            return
        }
        adView.stopAutoRefresh()
    }

    // Placement is not buffered. A call made before createAdView is dropped with a warning.
    fun setPlacement(adUnitId: String, placement: String?) {
        val adView = adsMap[adUnitId] ?: run {
            GarsavanLogger.warn(TAG, "setPlacement called but $adFormatName not found for adUnitId: $adUnitId")
            return
        }
        adView.setPlacement(placement)
    }

    fun setExtraParameterForKey(adUnitId: String, key: String, value: String?) {
        val adView = adsMap[adUnitId]
        if (adView == null) {
            // Buffer the value to be applied once the view is created later in createAdView()
            val params = extraParametersToSetAfterCreate.getOrPut(adUnitId) { mutableMapOf() }
            // A repeated key overwrites the earlier buffered value.
            params[key] = value
            GarsavanLogger.info(TAG, "setExtraParameterForKey called before $adFormatName was created " +
                "for adUnitId: $adUnitId. Buffering value to apply on creation.")
            return
        }
        adView.setExtraParameterForKey(key, value)
    }

    fun setLocalExtraParameterForKey(adUnitId: String, key: String, value: Any?) {
        val adView = adsMap[adUnitId]
        if (adView == null) {
            // Buffer the value to be applied once the view is created later in createAdView()
            val params = localExtraParametersToSetAfterCreate.getOrPut(adUnitId) { mutableMapOf() }
            params[key] = value
            GarsavanLogger.info(TAG, "setLocalExtraParameterForKey called before $adFormatName was created " +
                "for adUnitId: $adUnitId. Buffering value to apply on creation.")
            return
        }
        adView.setLocalExtraParameterForKey(key, value)
    }

    fun setCustomData(adUnitId: String, value: String?) {
        val adView = adsMap[adUnitId]
        if (adView == null) {
            // Buffer the value to be applied once the view is created later in createAdView()
            customDataToSetAfterCreate[adUnitId] = value
            GarsavanLogger.info(TAG, "setCustomData called before $adFormatName was created " +
                "for adUnitId: $adUnitId. Buffering value to apply on creation.")
            return
        }
        adView.setCustomData(value)
    }

    fun destroy(adUnitId: String) {
        // Flags and buffers are cleared even when no view was created, so a later createAdView
        // for the same id starts fresh. They are cleared on the calling thread, as createAdView
        // sets them, so a createAdView made before the UI task runs builds a new view.
        disabledAutoRefreshAdUnitIds.remove(adUnitId)
        layoutModeMap.remove(adUnitId)
        extraParametersToSetAfterCreate.remove(adUnitId)
        localExtraParametersToSetAfterCreate.remove(adUnitId)
        customDataToSetAfterCreate.remove(adUnitId)
        val adView = adsMap.remove(adUnitId) ?: return
        activity.runOnUiThread {
            rootView.removeView(adView)
            // The overlay is hidden only once it holds no ad view.
            if (rootView.childCount == 0) {
                rootView.visibility = View.GONE
            }
            // The view is destroyed only after it has been detached from the hierarchy.
            adView.destroy()
        }
    }

    /**
     * Override an already-created banner's size to a specific width (dp) with the matching
     * adaptive height, then reload it. Not supported for MREC.
     */
    fun setWidth(adUnitId: String, widthDp: Float) {
        if (isMrec) {
            GarsavanLogger.warn(TAG, "setWidth is only supported for banner ads")
            return
        }
        val adView = adsMap[adUnitId] ?: run {
            GarsavanLogger.warn(TAG, "setWidth called but $adFormatName not found for adUnitId: $adUnitId")
            return
        }
        // Ignore non-positive widths before dispatching to the UI thread.
        if (widthDp <= 0f) {
            GarsavanLogger.info(TAG, "setWidth called with non-positive width ($widthDp) for adUnitId: $adUnitId, ignoring")
            return
        }
        activity.runOnUiThread {
            // toInt() truncates, so 320.9 dp becomes 320 dp. The same integer drives the pixel
            // width, the height and the override.
            val widthDpInt = widthDp.toInt()
            val widthPx = AppLovinSdkUtils.dpToPx(activity, widthDpInt)
            val heightDp = adaptiveBannerHeightDpFor(widthDpInt)
            val heightPx = AppLovinSdkUtils.dpToPx(activity, heightDp)
            val layoutParams = adView.layoutParams as? FrameLayout.LayoutParams
            if (layoutParams == null) {
                // A view that was never attached has no FrameLayout params, so fresh ones are
                // built with the new size only.
                adView.layoutParams = FrameLayout.LayoutParams(widthPx, heightPx)
            } else {
                layoutParams.width = widthPx
                layoutParams.height = heightPx
                adView.layoutParams = layoutParams
            }
            // Pass the width to the ad view so the next load uses it for the adaptive size.
            adView.setAdaptiveWidthOverride(widthDpInt)
            // Re-apply the ad request so the (now resized) view renders with the correct creative.
            adView.load()
            // The stop is re-applied after the reload so a caller-disabled refresh stays off.
            if (adUnitId in disabledAutoRefreshAdUnitIds) {
                adView.stopAutoRefresh()
            }
            GarsavanLogger.info(TAG, "Override banner size for adUnitId: $adUnitId to ${widthDpInt}x${heightDp}dp")
        }
    }

    /**
     * Returns AppLovin's adaptive banner height in dp for a given width in dp, or 0 for MREC or
     * a non-positive width.
     */
    fun getAdaptiveBannerHeight(widthDp: Double): Double {
        if (isMrec) {
            GarsavanLogger.warn(TAG, "getAdaptiveBannerHeight is only supported for banner ads")
            return 0.0
        }
        if (widthDp <= 0.0) {
            GarsavanLogger.warn(TAG, "getAdaptiveBannerHeight called with non-positive width ($widthDp), returning 0")
            return 0.0
        }
        // This always uses AppLovin's adaptive height, even under LevelPlay. It can therefore
        // differ from the height setWidth applies.
        return MaxAdFormat.BANNER.getAdaptiveSize(widthDp.toInt(), activity).height.toDouble()
    }

    /**
     * Returns the ad view's position and size in dp (origin and width/height relative to the screen)
     * as a JSON string with fields `origin_x`, `origin_y`, `width` and `height`, or an empty string
     * if the ad view does not exist. The values are integers formatted without a decimal point.
     */
    fun getAdViewLayout(adUnitId: String): String {
        // This runs on the calling thread and reads the last completed layout. Before the first
        // layout pass, width and height are 0.
        val adView = adsMap[adUnitId] ?: run {
            GarsavanLogger.warn(TAG, "getAdViewLayout called but $adFormatName not found for adUnitId: $adUnitId")
            return ""
        }
        val location = IntArray(2)
        adView.getLocationOnScreen(location)
        val originX = AppLovinSdkUtils.pxToDp(activity, location[0])
        val originY = AppLovinSdkUtils.pxToDp(activity, location[1])
        val width = AppLovinSdkUtils.pxToDp(activity, adView.width)
        val height = AppLovinSdkUtils.pxToDp(activity, adView.height)
        val json = JSONObject()
        // Each value is a JSON string, not a number, for example "origin_x":"12".
        json.put("origin_x", originX.toString())
        json.put("origin_y", originY.toString())
        json.put("width", width.toString())
        json.put("height", height.toString())
        return json.toString()
    }

    /**
     * Sets the background color of an anchored banner from a hex color code (e.g. "#FF0000"
     * or "#FFFF0000"). Not supported for MREC.
     */
    fun setBackgroundColor(adUnitId: String, hexColorCode: String) {
        if (isMrec) {
            GarsavanLogger.warn(TAG, "setBackgroundColor is only supported for banner ads")
            return
        }
        val adView = adsMap[adUnitId] ?: run {
            GarsavanLogger.warn(TAG, "setBackgroundColor called but $adFormatName not found for adUnitId: $adUnitId")
            return
        }
        val color = try {
            // parseColor accepts #RRGGBB and #AARRGGBB, and throws IllegalArgumentException for
            // anything it cannot parse.
            Color.parseColor(hexColorCode)
        } catch (e: IllegalArgumentException) {
            GarsavanLogger.error(TAG, "Invalid hex color code for $adFormatName: $hexColorCode", e, false)
            return
        }
        activity.runOnUiThread {
            // The color is parsed on the calling thread, but it is only applied to the view on the
            // UI thread.
            adView.setBackgroundColor(color)
        }
    }

    companion object {
        private const val TAG = "UnityBanners"

        // Safe-area insets of the activity's window: navigation bar insets, widened to the
        // display cutout's safe insets. Empty below API 30.
        private fun defaultSafeInsets(activity: Activity): Rect {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return Rect()
            // rootWindowInsets is null until the decor view is attached, which yields empty insets
            // and therefore no margins.
            return computeSafeInsets(activity.window?.decorView?.rootWindowInsets)
        }

        /**
         * Derives the safe-area Rect from a WindowInsets without Activity/Window access, which keeps
         * it unit-testable. Returns an empty Rect below API 30 or when [windowInsets] is null.
         */
        @VisibleForTesting
        internal fun computeSafeInsets(windowInsets: WindowInsets?): Rect {
            val insets = Rect()
            // The API check is repeated because tests call this method directly.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R || windowInsets == null) return insets
            val navigationBarInsets = windowInsets.getInsets(WindowInsets.Type.navigationBars())
            insets.set(navigationBarInsets.left, navigationBarInsets.top, navigationBarInsets.right, navigationBarInsets.bottom)
            windowInsets.displayCutout?.run {
                // Each side takes the larger of the two insets. For example, a nav bar bottom of
                // 48 with a cutout bottom of 0 gives 48, and a cutout top of 80 with a nav bar top
                // of 0 gives 80.
                insets.left = max(insets.left, safeInsetLeft)
                insets.top = max(insets.top, safeInsetTop)
                insets.right = max(insets.right, safeInsetRight)
                insets.bottom = max(insets.bottom, safeInsetBottom)
            }
            return insets
        }
    }
}
