/*
 * Wraps an AppLovin MaxAdView in a full-width FrameLayout and republishes the banner's listener
 * callbacks as BannerEvent values on the events flow. load replaces any current banner with a new
 * MaxAdView, wires its ad and revenue listeners, starts loading and adds it as the child; destroy
 * removes it. Each callback launches a coroutine on the view's own scope to emit.
 */
package com.garsavan.ads.adapter.applovin.banner

import android.content.Context
import android.widget.FrameLayout
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdViewAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxAdView
import com.garsavan.R
import com.garsavan.ads.adapter.applovin.toGarsavanAd
import com.garsavan.ads.internal.adapter.applovin.banner.BannerEvent
import com.garsavan.ads.util.GarsavanLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

class GarsavanAdView(context: Context) : FrameLayout(context) {

    private var maxAdView: MaxAdView? = null

    /**
     * SupervisorJob keeps one failed emit coroutine from cancelling the others; Main.immediate
     * runs a launch inline when the callback is already on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * No replay and no buffer: emit suspends until current collectors take the event, and an event
     * emitted while nobody collects is dropped, so collectors should subscribe before load.
     */
    private val _events = MutableSharedFlow<BannerEvent>()
    internal val events: SharedFlow<BannerEvent> = _events.asSharedFlow()

    init {
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
    }

    internal fun load(adUnitId: String) {
        // Replace any previously loaded banner
        maxAdView?.let { existing ->
            existing.destroy()
            removeView(existing)
            maxAdView = null
        }

        GarsavanLogger.tlog("load started banner")

        val adView = MaxAdView(adUnitId, context)
        // Height comes from the banner_height resource while width matches the parent.
        val height = adView.resources.getDimensionPixelSize(R.dimen.banner_height)
        adView.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, height)

        adView.setListener(object : MaxAdViewAdListener {
            override fun onAdLoaded(ad: MaxAd) {
                scope.launch { _events.emit(BannerEvent.Loaded(ad.toGarsavanAd(""))) }
            }
            override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
                GarsavanLogger.tlog("onAdLoadFailed")
                scope.launch { _events.emit(BannerEvent.LoadFailed(adUnitId, error)) }
            }
            override fun onAdDisplayed(ad: MaxAd) {
                scope.launch { _events.emit(BannerEvent.Displayed(ad.toGarsavanAd(""))) }
            }
            override fun onAdHidden(ad: MaxAd) {
                scope.launch { _events.emit(BannerEvent.Hidden(ad.toGarsavanAd(""))) }
            }
            override fun onAdClicked(ad: MaxAd) {
                scope.launch { _events.emit(BannerEvent.Clicked(ad.toGarsavanAd(""))) }
            }
            override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
                scope.launch { _events.emit(BannerEvent.DisplayFailed(ad.toGarsavanAd(""), error)) }
            }
            // Expand and collapse produce no BannerEvent.
            override fun onAdExpanded(ad: MaxAd) {}
            override fun onAdCollapsed(ad: MaxAd) {}
        })

        adView.setRevenueListener { ad ->
            scope.launch { _events.emit(BannerEvent.Revenue(ad.toGarsavanAd(""))) }
        }

        adView.loadAd()
        maxAdView = adView
        addView(maxAdView)
    }

    internal fun destroy() {
        // With no banner held this does nothing, so a repeated call has no effect.
        maxAdView?.let { adView ->
            adView.destroy()
            removeView(adView)
            maxAdView = null
        }
    }
}
