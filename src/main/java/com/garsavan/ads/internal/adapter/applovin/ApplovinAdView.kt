package com.garsavan.ads.internal.adapter.applovin

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.widget.FrameLayout
import androidx.annotation.VisibleForTesting
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxAdViewAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxAdView
import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanAdView
import com.garsavan.ads.GarsavanAdsAdViewCallback
import com.garsavan.ads.internal.AdViewEventTracker
import com.garsavan.ads.internal.ConsentSnapshot
import com.garsavan.ads.toGarsavanAd
import com.garsavan.internal.coroutines.DispatcherProvider
import com.garsavan.internal.service.UniqueIdGenerator
import com.garsavan.internal.util.AndroidHandler
import com.garsavan.internal.util.GarsavanLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Wraps a MaxAdView that is recreated on every load(); settings are kept here and replayed onto
 * each new instance.
 */
@SuppressLint("ViewConstructor")
internal class ApplovinAdView(
    context: Context,
    private val adUnitId: String,
    private val adFormat: GarsavanAdFormatType,
    private val isAdaptive: Boolean,
    private val eventTracker: AdViewEventTracker,
    private val uniqueIdGenerator: UniqueIdGenerator,
    // The currently recorded consent state, snapshotted around each load
    // attempt.
    private val consentSnapshotProvider: () -> ConsentSnapshot = { ConsentSnapshot() },
    // When null, no ad review listener is attached.
    private val reviewReporter: AppLovinAdReviewReporter? = null,
    // Test seams; the defaults build the real AppLovin objects.
    private val applovinAdViewProvider: (
        adUnitId: String,
        adaptiveBannerConfiguration: Any?,
    ) -> MaxAdView = { id, config ->
        val maxAdFormat = when (adFormat) {
            // Only BANNER and MREC can be built; any other format throws when the default provider
            // runs.
            GarsavanAdFormatType.BANNER -> MaxAdFormat.BANNER
            GarsavanAdFormatType.MREC -> MaxAdFormat.MREC
            else -> error("Unsupported ad format: $adFormat")
        }

        if (config == null) {
            MaxAdView(id, maxAdFormat, context)
        } else {
            // Reached only when a width configuration was built, which
            // requires AppLovin MAX 13.2.0+, so the configuration class is
            // available at runtime here.
            MaxAdView::class.java
                .getConstructor(
                    String::class.java,
                    MaxAdFormat::class.java,
                    Class.forName(MAX_AD_VIEW_CONFIGURATION_CLASS),
                )
                .newInstance(id, maxAdFormat, config) as MaxAdView
        }
    },
    private val adaptiveWidthConfigBuilder: (widthDp: Int) -> Any? =
        { widthDp -> buildAdaptiveWidthConfig(widthDp) },
) : GarsavanAdView(context) {

    // View creation, teardown and parameter updates all run through this scope on the main
    // dispatcher.
    private val scope = CoroutineScope(DispatcherProvider().main)
    // Any format other than MREC is labelled "Banner".
    private val formatLabel = if (adFormat == GarsavanAdFormatType.MREC) "MREC" else "Banner"

    @VisibleForTesting
    var maxAdView: MaxAdView? = null
    @Volatile
    private var listener: GarsavanAdsAdViewCallback? = null
    @Volatile
    private var placement: String? = null
    private val extraParameters = mutableMapOf<String, String?>()
    private val localExtraParameters = mutableMapOf<String, Any?>()
    private var customData: String? = null

    // Adaptive banner width override, read when the next MaxAdView is created
    // inside the load() coroutine; it is not reset after use.
    @Volatile
    private var adaptiveWidthDpOverride: Int? = null

    // Consent for the most recently started load attempt, snapshotted at the
    // start of load(). Each new load attempt overwrites it, and both the
    // success and the failure callback refresh it afterwards.
    @Volatile
    private var pendingConsent: ConsentSnapshot = ConsentSnapshot()

    // Consent of the currently served fill, used when tracking revenue.
    @Volatile
    private var servedConsent: ConsentSnapshot = ConsentSnapshot()

    override fun setAdaptiveWidthOverride(widthDp: Int?) {
        // Zero and negative widths are stored as null, meaning no override: 0 gives null, 320
        // gives 320.
        adaptiveWidthDpOverride = widthDp?.takeIf { it > 0 }
    }

    override fun setListener(callback: GarsavanAdsAdViewCallback) {
        scope.launch { listener = callback }
    }

    override fun setPlacement(placement: String?) {
        // Set directly and read only when load() creates a view, so a change takes effect on the
        // next load.
        this.placement = placement
    }

    // A new Handler per load; every app callback from that load's view is posted to it.
    override fun load() = load(handler = AndroidHandler.createHandler())

    private fun load(handler: Handler) {
        scope.launch {
            val adLoadId = uniqueIdGenerator()
            // Snapshotted before the old view is destroyed; this is the consent tracked for this
            // attempt's success or failure.
            pendingConsent = consentSnapshotProvider()

            // Destroy old instance
            maxAdView?.let {
                it.destroy()
                removeView(it)
                maxAdView = null
            }

            // Assigned at once so refresh and setter calls launched after this point act on the
            // new view.
            val view = createMaxAdView(adUnitId).also { maxAdView = it }
            view.setPlacement(placement)
            view.setListener(createAdListener(adLoadId, handler))
            view.setRevenueListener { rawAd ->
                val ad = rawAd.toGarsavanAdInternal(
                    adLoadId = adLoadId,
                    requestId = adLoadId,
                )
                // Uses servedConsent, the consent of the fill that is showing, not pendingConsent,
                // which may already belong to a later attempt.
                eventTracker.trackRevenue(ad, servedConsent)
                handler.post { listener?.onAdRevenuePaid(ad.toGarsavanAd()) }
            }
            // Only attached when a review reporter was supplied.
            reviewReporter?.let { reporter ->
                view.setAdReviewListener { creativeId, rawAd ->
                    reporter.report(
                        creativeId = creativeId,
                        ad = rawAd.toGarsavanAdInternal(
                            adLoadId = adLoadId,
                            requestId = adLoadId,
                        ),
                    )
                }
            }
            view.setBackgroundColor(Color.TRANSPARENT)
            // Every load() builds a fresh MaxAdView, so values stored by the setters are replayed
            // onto it here, null values included.
            extraParameters.forEach { (k, v) -> view.setExtraParameter(k, v) }
            localExtraParameters.forEach { (k, v) -> view.setLocalExtraParameter(k, v) }
            customData?.let { view.setCustomData(it) }
            view.loadAd()

            // Add the view to layout
            addView(
                view,
                FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT),
            )
        }
    }

    // Captures adLoadId, so every fill of this view, including refreshes, reports the id of the
    // load() that created it.
    private fun createAdListener(adLoadId: String, handler: Handler) = object : MaxAdViewAdListener {

        // onAdDisplayed can fire more than once for one impression; only the
        // first one per fill is handled. A fresh listener is created per
        // load(); @Volatile in case the callbacks arrive on different threads.
        @Volatile
        private var displayReportedForFill = false

        override fun onAdLoaded(rawAd: MaxAd) {
            // Reset the display dedup window for the new fill.
            displayReportedForFill = false
            val ad = rawAd.toGarsavanAdInternal(
                adLoadId = adLoadId,
                requestId = adLoadId,
            )
            // Moves this attempt's consent to servedConsent, then takes a fresh snapshot, because
            // refreshed fills on the same view reuse this listener without a new load().
            val consent = pendingConsent
            servedConsent = consent
            eventTracker.trackLoadSuccess(ad, consent)
            pendingConsent = consentSnapshotProvider()
            handler.post { listener?.onAdLoadSuccess(ad.toGarsavanAd()) }
        }

        override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
            val description = "$formatLabel ad load failed: ${error.message}"
            // Tracked with the consent of the attempt that failed, before it is replaced below.
            eventTracker.trackLoadFailed(adUnitId, adLoadId, description, pendingConsent, error.requestLatencyMillis)
            // Reset for the next load attempt.
            pendingConsent = consentSnapshotProvider()
            // The error's description is replaced by the prefixed one, e.g. "MREC ad load failed:
            // <message>".
            val adError = error.toGarsavanAdError(adUnitId = adUnitId).copy(description = description)
            handler.post { listener?.onAdLoadFailed(adError) }
        }

        override fun onAdDisplayed(ad: MaxAd) {
            // The current fill has already been reported, so drop the
            // duplicate.
            if (displayReportedForFill) {
                GarsavanLogger.debug(
                    TAG,
                    "Duplicate onAdDisplayed for the current fill ignored " +
                        "(known AppLovin double-fire, MET-12675): $adUnitId (${adFormat.name})",
                )
                return
            }
            displayReportedForFill = true
            GarsavanLogger.debug(TAG, "onAdDisplayed: first for the current fill ($adUnitId)")
        }

        override fun onAdHidden(ad: MaxAd) {
        }

        override fun onAdClicked(rawAd: MaxAd) {
            val ad = rawAd.toGarsavanAdInternal(
                adLoadId = adLoadId,
                requestId = adLoadId,
            )
            eventTracker.trackClicked(ad)
            handler.post { listener?.onAdClicked(ad.toGarsavanAd()) }
        }

        override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
            val garsavanAd = ad.toGarsavanAdInternal(
                adLoadId = adLoadId,
                requestId = adLoadId,
            )
            val description = "$formatLabel ad display failed: ${error.message}"
            eventTracker.trackDisplayFailed(garsavanAd, description)
        }

        override fun onAdExpanded(ad: MaxAd) {
        }

        override fun onAdCollapsed(ad: MaxAd) {
        }
    }

    /**
     * Only adaptive banners take the width override: a MaxAdViewConfiguration
     * (MAX 13.2.0+) carrying an ANCHORED adaptive width is passed whenever the
     * override is set. When the configuration cannot be built, the failure is
     * logged and the view falls back to the plain adaptive_banner extra
     * parameter.
     */
    private fun createMaxAdView(adUnitId: String): MaxAdView {
        // The override only applies to adaptive banners; MREC and non-adaptive banners always get
        // no configuration.
        val adaptiveWidthDp = if (
            adFormat == GarsavanAdFormatType.BANNER && isAdaptive
        ) adaptiveWidthDpOverride else null
        // A null config for a set width means the configuration API is
        // unavailable at runtime (MAX < 13.2.0).
        val adaptiveBannerConfiguration = adaptiveWidthDp?.let { widthDp ->
            adaptiveWidthConfigBuilder(widthDp).also { config ->
                if (config == null) {
                    GarsavanLogger.warn(
                        TAG,
                        "Adaptive banner width override ($widthDp dp) ignored: " +
                            "requires AppLovin MAX 13.2.0+ at runtime. Falling back " +
                            "to the default anchored adaptive width.",
                    )
                }
            }
        }
        return applovinAdViewProvider(adUnitId, adaptiveBannerConfiguration).also {
            // Skips the flag for MREC and for banners built with a width configuration, so only a
            // banner created without one gets adaptive_banner, set to "false" when it is not
            // adaptive.
            if (adFormat != GarsavanAdFormatType.BANNER || adaptiveBannerConfiguration != null) return@also
            it.setExtraParameter("adaptive_banner", if (isAdaptive) "true" else "false")
        }
    }

    override fun startAutoRefresh() {
        scope.launch {
            maxAdView?.startAutoRefresh()
                ?: GarsavanLogger.warn(TAG, "startAutoRefresh called but maxAdView is null")
        }
    }

    override fun stopAutoRefresh() {
        scope.launch {
            maxAdView?.let { view ->
                view.setExtraParameter("allow_pause_auto_refresh_immediately", "true")
                view.stopAutoRefresh()
            } ?: GarsavanLogger.warn(TAG, "stopAutoRefresh called but maxAdView is null")
        }
    }

    override fun destroy() {
        scope.launch {
            maxAdView?.let {
                // Listeners are cleared before destroy so no later callback from this view reaches
                // the tracker or the app listener.
                it.setListener(null)
                it.setRevenueListener(null)
                it.setAdReviewListener(null)
                it.destroy()
                removeView(it)
                maxAdView = null
            }
        }
    }

    override fun setExtraParameterForKey(key: String, value: String?) {
        scope.launch {
            // Stored even while no view exists, so load() applies it to the next view; also pushed
            // to the current one.
            extraParameters[key] = value
            maxAdView?.setExtraParameter(key, value)
        }
    }

    override fun setLocalExtraParameterForKey(key: String, value: Any?) {
        scope.launch {
            localExtraParameters[key] = value
            maxAdView?.setLocalExtraParameter(key, value)
        }
    }

    override fun setCustomData(value: String?) {
        scope.launch {
            customData = value
            maxAdView?.setCustomData(value)
        }
    }

    companion object {
        private const val TAG = "ApplovinAdView"

        // MaxAdViewConfiguration requires AppLovin MAX 13.2.0+. It is resolved
        // by name and built by reflection so this compiles and degrades
        // cleanly against older artifacts.
        private const val MAX_AD_VIEW_CONFIGURATION_CLASS =
            "com.applovin.mediation.MaxAdViewConfiguration"

        // Returns null when the configuration cannot be built, e.g. when the
        // API is unavailable at runtime (MAX < 13.2.0) — callers treat null as
        // "fall back to the default anchored width".
        @VisibleForTesting
        internal fun buildAdaptiveWidthConfig(widthDp: Int): Any? = runCatching {
            val configurationClass = Class.forName(MAX_AD_VIEW_CONFIGURATION_CLASS)
            val builderClass = Class.forName("$MAX_AD_VIEW_CONFIGURATION_CLASS\$Builder")
            val adaptiveTypeClass = Class.forName(
                "$MAX_AD_VIEW_CONFIGURATION_CLASS\$AdaptiveType",
            )
            // Any reflective failure here, including a missing constant, is caught by runCatching
            // and turned into null.
            val anchored = adaptiveTypeClass
                .getMethod("valueOf", String::class.java)
                .invoke(null, "ANCHORED")
            val builder = configurationClass.getMethod("builder").invoke(null)
            builderClass.getMethod("setAdaptiveType", adaptiveTypeClass)
                .invoke(builder, anchored)
            // setAdaptiveWidth takes a primitive int, so the lookup uses the primitive class; a
            // boxed Integer lookup would not match.
            builderClass.getMethod("setAdaptiveWidth", Int::class.javaPrimitiveType!!)
                .invoke(builder, widthDp)
            builderClass.getMethod("build").invoke(builder)
        }.getOrNull()
    }
}
