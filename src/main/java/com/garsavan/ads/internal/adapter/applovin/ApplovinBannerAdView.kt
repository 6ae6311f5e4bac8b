/*
 * Wraps an AppLovin MAX banner view inside a Garsavan banner frame. Each load() discards any
 * previous MaxAdView, builds a new one tagged with a freshly generated load id, attaches an event
 * listener and a revenue listener, starts loading and adds the view as a child. SDK callbacks go
 * to the event tracker at once, while the app's callback is reached through handler.post. Every
 * public method launches on one coroutine scope, so maxAdView is replaced and read in the order
 * the calls were made. startAutoRefresh and stopAutoRefresh only log a warning unless load() has
 * run since the last destroy().
 */
package com.garsavan.ads.internal.adapter.applovin

import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.widget.FrameLayout
import androidx.annotation.VisibleForTesting
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdViewAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxAdView
import com.garsavan.R
import com.garsavan.ads.GarsavanAdError
import com.garsavan.ads.GarsavanAdsBannerCallback
import com.garsavan.ads.GarsavanBannerAdView
import com.garsavan.ads.internal.BannerEventTracker
import com.garsavan.ads.toGarsavanAd
import com.garsavan.internal.coroutines.DispatcherProvider
import com.garsavan.internal.service.UniqueIdGenerator
import com.garsavan.internal.util.GarsavanLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * AppLovin-specific implementation of GarsavanBannerAdView.
 * 
 * All operations are dispatched to the main thread internally.
 */
@SuppressLint("ViewConstructor")
internal class ApplovinBannerAdView(
    context: Context,
    private val adUnitId: String,
    private val eventTracker: BannerEventTracker,
    private val uniqueIdGenerator: UniqueIdGenerator,
    private val handler: Handler,
    @get:VisibleForTesting
    internal var applovinAdViewProvider: (String) -> MaxAdView = { adUnitId -> MaxAdView(adUnitId) }
) : GarsavanBannerAdView(context) {

    // Every override below launches on this scope, so setListener, load, refresh control and
    // destroy run in the order they were called.
    private val scope = CoroutineScope(DispatcherProvider().mainImmediate)

    init {
        // The frame takes full width and wraps its child, whose fixed height is set in
        // createMaxAdView.
        layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
    }

    // Null before the first load and after destroy; each load replaces it.
    @VisibleForTesting
    var maxAdView: MaxAdView? = null
    
    // Read only when a posted callback runs, so a listener set after load() still receives that
    // load's later events.
    @Volatile
    private var listener: GarsavanAdsBannerCallback? = null

    override fun setListener(callback: GarsavanAdsBannerCallback) {
        scope.launch {
           listener = callback
        }
    }

    override fun load() {
        scope.launch {
            // This one id becomes both requestId and uniqueAdId for every event of this load, so a
            // new load gets new ids.
            val adLoadId = uniqueIdGenerator.invoke()
            
            // Tearing down the old view first keeps at most one MaxAdView as a child of this
            // frame.
            maxAdView?.let {
                it.destroy()
                removeView(it)
                maxAdView = null
            }

            // Stored before loading starts, so refresh or destroy calls launched after this block
            // act on the new view.
            createMaxAdView(adUnitId).also { maxAdView = it }.apply {
                setListener(createAdListener(adLoadId))
                setRevenueListener { maxAd ->
                    val garsavanAd = maxAd.toGarsavanAdInternal(
                        requestId = adLoadId,
                        uniqueAdId = adLoadId
                    )
                    // Revenue is tracked inside the SDK callback; only the app notification is
                    // posted to the handler.
                    eventTracker.trackRevenue(garsavanAd)

                    this@ApplovinBannerAdView.handler.post {
                        listener?.onAdRevenuePaid(garsavanAd.toGarsavanAd())
                    }
                }
                // Loading is requested before the view is attached to this frame; results arrive
                // through the listener set above.
                loadAd()
                this@ApplovinBannerAdView.addView(this)
            }
        }
    }

    /**
     * Creates a MaxAdViewAdListener that forwards events to the event tracker and the banner listener.
     */
    private fun createAdListener(adLoadId: String): MaxAdViewAdListener {
        // The object captures adLoadId, so events from this view keep the id of the load that
        // created it.
        return object : MaxAdViewAdListener {
            override fun onAdLoaded(ad: MaxAd) {
                val garsavanAd = ad.toGarsavanAdInternal(adLoadId, adLoadId)
                eventTracker.trackLoadSuccess(garsavanAd)
                
                handler.post {
                    listener?.onAdLoadSuccess(garsavanAd.toGarsavanAd())
                }
            }

            /**
             * This adUnitId parameter shadows the class field, so the SDK-supplied value is what
             * goes to the tracker and the error.
             */
            override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
                val reason = "Banner ad load failed: ${error.message}"
                eventTracker.trackLoadFailed(adUnitId, adLoadId, reason)

                handler.post {
                    listener?.onAdLoadFailed(
                        GarsavanAdError(
                            message = reason,
                            adUnitId = adUnitId
                        )
                    )
                }
            }

            /**
             * Display, hide, expand and collapse events are ignored.
             */
            override fun onAdDisplayed(ad: MaxAd) {
            }

            override fun onAdHidden(ad: MaxAd) {
            }

            override fun onAdClicked(ad: MaxAd) {
                val garsavanAd = ad.toGarsavanAdInternal(adLoadId, adLoadId)
                eventTracker.trackClicked(garsavanAd)

                handler.post {
                    listener?.onAdClicked(garsavanAd.toGarsavanAd())
                }
            }

            /**
             * Display failures are tracked but never forwarded to the app listener.
             */
            override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
                val garsavanAd = ad.toGarsavanAdInternal(adLoadId, adLoadId)
                val reason = "Banner ad display failed: ${error.message}"
                eventTracker.trackDisplayFailed(garsavanAd, reason)
            }

            override fun onAdExpanded(ad: MaxAd) {
            }

            override fun onAdCollapsed(ad: MaxAd) {
            }
        }
    }

    /**
     * Creates a MaxAdView with appropriate configuration.
     */
    private fun createMaxAdView(adUnitId: String): MaxAdView {
        // The provider can be replaced in tests; the height comes from the banner_height
        // dimension, not WRAP_CONTENT.
        return applovinAdViewProvider(adUnitId).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                resources.getDimensionPixelSize(R.dimen.banner_height)
            )
            // Asks the SDK for an adaptive banner.
            setExtraParameter("adaptive_banner", "true")
        }
    }
    
    override fun startAutoRefresh() {
        scope.launch {
            // Before load or after destroy, this only logs a warning.
            maxAdView?.startAutoRefresh() ?: GarsavanLogger.warn(
                "ApplovinBannerAdView", 
                "startAutoRefresh called but maxAdView is null"
            )
        }
    }
    
    override fun stopAutoRefresh() {
        scope.launch {
            maxAdView?.apply {
                // Set on each call, just before stopping, so it is in place when stopAutoRefresh
                // runs.
                setExtraParameter("allow_pause_auto_refresh_immediately", "true")
                stopAutoRefresh()
            } ?: GarsavanLogger.warn(
                "ApplovinBannerAdView",
                "stopAutoRefresh called but maxAdView is null"
            )
        }
    }

    // Detaches both SDK listeners before destroying the view; the app listener field is kept, so a
    // later load() can reuse it.
    override fun destroy() {
        scope.launch {
            maxAdView?.let {
                it.setListener(null)
                it.setRevenueListener(null)
                it.destroy()
                removeView(it)
                maxAdView = null
            }
        }
    }
}
