/*
 * Wraps a LevelPlay banner view inside a container view so the SDK's common ad view API can show
 * banner and MREC ads. Public calls that touch the inner banner run on a main-dispatcher coroutine
 * scope, so creating, replacing and tearing down that banner happen in launch order. Each load
 * builds a new banner with its own load id and listener. That listener first reports each result
 * to the event tracker, then posts it to the app callback through a handler. Consent is captured
 * when a load starts and reported with that load's outcome, and the served snapshot then tags the
 * revenue recorded on display.
 */
package com.garsavan.ads.internal.adapter.levelplay

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.widget.FrameLayout

import com.garsavan.ads.GarsavanAdError
import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanAdView
import com.garsavan.ads.GarsavanAdsAdViewCallback
import com.garsavan.ads.toGarsavanAd
import com.garsavan.ads.internal.AdViewEventTracker
import com.garsavan.ads.internal.ConsentSnapshot
import com.garsavan.internal.coroutines.DispatcherProvider
import com.garsavan.internal.service.UniqueIdGenerator
import com.garsavan.internal.util.AndroidHandler
import com.garsavan.internal.util.GarsavanLogger
import com.unity3d.mediation.LevelPlayAdError
import com.unity3d.mediation.LevelPlayAdInfo
import com.unity3d.mediation.LevelPlayAdSize
import com.unity3d.mediation.banner.LevelPlayBannerAdView
import com.unity3d.mediation.banner.LevelPlayBannerAdViewListener

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The view is only built in code with extra constructor arguments, so the lint check for standard
 * view constructors is suppressed.
 */
@SuppressLint("ViewConstructor")
internal class LevelPlayAdView(
    context: Context,
    internal val adUnitId: String,
    internal val adFormat: GarsavanAdFormatType,
    internal val eventTracker: AdViewEventTracker,
    private val uniqueIdGenerator: UniqueIdGenerator,
    internal val consentSnapshotProvider: () -> ConsentSnapshot = { ConsentSnapshot() },
    private val adViewProvider: (String, LevelPlayBannerAdView.Config) -> LevelPlayBannerAdView = { id, config ->
        LevelPlayBannerAdView(context, id, config)
    },
) : GarsavanAdView(context) {

    companion object {
        private const val TAG = "LevelPlayAdView"
    }

    // Coroutines launched here run on the main dispatcher, which keeps reads and writes of
    // levelPlayAdView and the add and remove view calls on one thread.
    private val scope = CoroutineScope(DispatcherProvider().main)

    // Any format other than MREC gets the Banner label; the shown code uses it in load-failure
    // messages.
    internal val formatLabel: String = if (adFormat == GarsavanAdFormatType.MREC) "MREC" else "Banner"

    // The current inner banner. Each load and each destroy detaches and clears it first, so at
    // most one is attached at a time.
    private var levelPlayAdView: LevelPlayBannerAdView? = null

    @Volatile
    private var listener: GarsavanAdsAdViewCallback? = null

    @Volatile
    private var placement: String? = null

    /**
     * Consent state captured when a load starts. Reported with the next load success or failure,
     * then refreshed from [consentSnapshotProvider].
     */
    @Volatile
    internal var pendingConsent: ConsentSnapshot = ConsentSnapshot()

    /**
     * [pendingConsent] of the load that was last served; revenue events are tagged with it.
     */
    @Volatile
    internal var servedConsent: ConsentSnapshot = ConsentSnapshot()

    /**
     * Width override in dp for adaptive banners. When null, [load] uses the standard banner size.
     */
    @Volatile
    private var adaptiveWidthDpOverride: Int? = null

    /** @suppress */
    override fun setAdaptiveWidthOverride(widthDp: Int?) {
        // Zero or negative widths become null, which makes load fall back to the fixed size: 0
        // gives the standard BANNER size, while 320 gives an adaptive size 320 dp wide.
        adaptiveWidthDpOverride = widthDp?.takeIf { it > 0 }
    }

    override fun setListener(callback: GarsavanAdsAdViewCallback) {
        // The listener is assigned on the scope, so it is ordered after any load already queued
        // there. Posted callbacks read listener only when they run.
        scope.launch { this@LevelPlayAdView.listener = callback }
    }

    override fun setPlacement(placement: String?) {
        // Stored and applied to the banner config on the next load.
        this.placement = placement
    }

    // Each public load gets a new handler, and every callback of that load is posted through it.
    override fun load() = load(handler = AndroidHandler.createHandler())

    private fun load(handler: Handler) {
        scope.launch {
            // A new id for each load. It is passed as both id arguments of the ad mapping, so
            // every event of this load shares it.
            val adLoadId = uniqueIdGenerator()
            pendingConsent = consentSnapshotProvider()
            // The previous banner is destroyed and detached before its replacement is added.
            levelPlayAdView?.let {
                it.destroy()
                removeView(it)
                levelPlayAdView = null
            }

            // MREC ignores the width override. Any other format makes error throw inside the
            // coroutine.
            val adSize = when (adFormat) {
                GarsavanAdFormatType.BANNER ->
                    adaptiveWidthDpOverride
                        ?.let { LevelPlayAdSize.createAdaptiveAdSize(context, it) }
                        ?: LevelPlayAdSize.BANNER
                GarsavanAdFormatType.MREC -> LevelPlayAdSize.MEDIUM_RECTANGLE
                else -> error("Unsupported ad format: $adFormat")
            }
            val configBuilder =
                LevelPlayBannerAdView.Config
                    .Builder()
                    .setAdSize(adSize)
            // Placement is read when this coroutine runs, not when load() is called.
            placement?.let { configBuilder.setPlacementName(it) }

            // With the default provider, a real banner is built with this view's context.
            val adView = adViewProvider(adUnitId, configBuilder.build())
            // The listener captures this load's id and handler, so callbacks from a banner keep
            // that id even after it has been replaced.
            adView.setBannerListener(createAdListener(adLoadId, handler))
            levelPlayAdView = adView

            // Make the underlying ad view transparent so the container shows through.
            adView.setBackgroundColor(Color.TRANSPARENT)
            adView.loadAd()
            addView(
                adView,
                FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                ),
            )
        }
    }

    // Builds the listener for one banner. Each callback maps the ad info, tracks the event, and
    // only then posts to the app callback.
    private fun createAdListener(adLoadId: String, handler: Handler): LevelPlayBannerAdViewListener =
        object : LevelPlayBannerAdViewListener {
            /**
             * Per-fill guard for [onAdDisplayed]: only the first display after each successful
             * load is reported. Reset on every successful load.
             */
            @Volatile private var displayReportedForFill = false

            override fun onAdLoaded(info: LevelPlayAdInfo) {
                // Reset on every fill so the first display after each successful load, including
                // auto-refresh loads, is reported.
                displayReportedForFill = false
                val ad = info.toGarsavanAdInternal(adLoadId, adLoadId, adFormat.name)
                // The snapshot is read before pendingConsent is refreshed, so success is tagged
                // with the consent captured at load start, and later revenue reuses it through
                // servedConsent.
                val snapshot = pendingConsent
                servedConsent = snapshot
                eventTracker.trackLoadSuccess(ad, snapshot)
                pendingConsent = consentSnapshotProvider()
                handler.post { listener?.onAdLoadSuccess(ad.toGarsavanAd()) }
            }

            override fun onAdLoadFailed(error: LevelPlayAdError) {
                val msg = "$formatLabel ad load failed: ${error.errorMessage}"
                // The failure is tagged with pendingConsent as it stands: the load-start snapshot,
                // or the snapshot refreshed after this banner's previous outcome.
                eventTracker.trackLoadFailed(adUnitId, adLoadId, msg, pendingConsent)
                pendingConsent = consentSnapshotProvider()
                handler.post {
                    listener?.onAdLoadFailed(GarsavanAdError(msg, adUnitId, error.errorCode))
                }
            }

            override fun onAdClicked(info: LevelPlayAdInfo) {
                val ad = info.toGarsavanAdInternal(adLoadId, adLoadId, adFormat.name)
                eventTracker.trackClicked(ad)
                handler.post { listener?.onAdClicked(ad.toGarsavanAd()) }
            }

            override fun onAdDisplayed(info: LevelPlayAdInfo) {
                // A repeated display callback within one fill is logged and dropped. For example,
                // two displays after one load produce a single trackRevenue call.
                if (displayReportedForFill) {
                    GarsavanLogger.debug(
                        TAG,
                        "Duplicate onAdDisplayed for the current fill ignored (MET-12675): " +
                            "$adUnitId (${adFormat.name})",
                    )
                    return
                }
                displayReportedForFill = true
                val ad = info.toGarsavanAdInternal(adLoadId, adLoadId, adFormat.name)
                // Revenue is tracked on display, tagged with the consent of the served load.
                eventTracker.trackRevenue(ad, servedConsent)
                handler.post { listener?.onAdRevenuePaid(ad.toGarsavanAd()) }
            }

            // Display failures and the remaining callbacks are neither tracked nor forwarded.
            override fun onAdDisplayFailed(
                info: LevelPlayAdInfo,
                error: LevelPlayAdError,
            ) {
            }

            override fun onAdLeftApplication(info: LevelPlayAdInfo) {
            }

            override fun onAdExpanded(info: LevelPlayAdInfo) {
            }

            override fun onAdCollapsed(info: LevelPlayAdInfo) {
            }
        }

    override fun startAutoRefresh() {
        // Queued on the scope, so it acts on the banner left by loads queued earlier; it does
        // nothing when no banner exists.
        scope.launch { levelPlayAdView?.resumeAutoRefresh() }
    }

    override fun stopAutoRefresh() {
        scope.launch { levelPlayAdView?.pauseAutoRefresh() }
    }

    // Only the inner banner is torn down. The container and scope remain, and a later load builds
    // a new banner.
    override fun destroy() {
        scope.launch {
            levelPlayAdView?.let {
                it.destroy()
                removeView(it)
                levelPlayAdView = null
            }
        }
    }

    // Not supported on LevelPlay; these only log a warning.
    override fun setExtraParameterForKey(key: String, value: String?) {
        // The key and value are ignored; only a warning is logged on the scope.
        scope.launch {
            GarsavanLogger.warn(TAG, "setExtraParameterForKey is not supported on LevelPlay")
        }
    }

    // The value is dropped, and a warning is logged in the same way.
    override fun setLocalExtraParameterForKey(key: String, value: Any?) {
        scope.launch {
            GarsavanLogger.warn(TAG, "setLocalExtraParameterForKey is not supported on LevelPlay")
        }
    }

    override fun setCustomData(value: String?) {
        // The custom data is discarded after the warning.
        scope.launch {
            GarsavanLogger.warn(TAG, "setCustomData is not supported on LevelPlay")
        }
    }
}
