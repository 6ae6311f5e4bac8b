package com.garsavan.ads.internal

import android.os.Handler

import com.garsavan.ads.CallbackDelivery
import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanAds
import com.garsavan.ads.GarsavanAdsShowCallback
import com.garsavan.ads.internal.adapter.ServedAdSnapshot
import com.garsavan.ads.internal.adapter.ShowEvent
import com.garsavan.internal.util.GarsavanLogger

import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

/**
 * Collector for the [ShowEvent] flow emitted by an adapter during a single show, used by
 * `GarsavanAdsImpl.handleShowEvents`.
 *
 * Each event is reported to analytics on the [GarsavanAdsImpl] scope and forwarded to the
 * matching [GarsavanAdsShowCallback] method on [handler]. Revenue callbacks are delivered
 * according to [GarsavanAds.revenueCallbackDelivery].
 *
 * [ShowEvent.Hidden] and [ShowEvent.Failed] are terminal: both report the event, notify the
 * consumed ad and deliver the listener, in that order, and then cancel the collection so any
 * later event from the adapter is dropped.
 */
internal class ShowEventCollector(
    private val handler: Handler,
    private val adsImpl: GarsavanAdsImpl,
    private val callback: GarsavanAdsShowCallback,
    private val adFormatType: GarsavanAdFormatType,
    private val isHoldout: Boolean,
    private val servedAd: ServedAdSnapshot?,
) : FlowCollector<ShowEvent> {
    override suspend fun emit(value: ShowEvent) {
        when (value) {
            is ShowEvent.Success -> handler.post {
                callback.onAdShowSuccess(value.garsavanAd)
            }
            is ShowEvent.Clicked -> {
                val ad = value.garsavanAd
                // The report is launched rather than awaited, so the click listener is posted
                // without waiting for it.
                adsImpl.scope.launch { adsImpl.reportClick(ad, isHoldout) }
                handler.post { callback.onAdClicked(ad) }
            }
            is ShowEvent.Revenue -> {
                adsImpl.scope.launch {
                    adsImpl.reportRevenue(value, adFormatType, servedAd, isHoldout)
                }
                // Revenue is reported whatever the delivery mode; only the listener's thread
                // depends on it.
                when (GarsavanAds.revenueCallbackDelivery) {
                    CallbackDelivery.MAIN_THREAD -> handler.post { callback.onAdRevenuePaid(value.garsavanAd) }
                    CallbackDelivery.NATIVE_THREAD -> try {
                        // Delivered on the collecting thread; a throwing handler must not break collection.
                        callback.onAdRevenuePaid(value.garsavanAd)
                    } catch (t: Throwable) {
                        GarsavanLogger.error(
                            "GarsavanAds",
                            "onAdRevenuePaid handler threw during NATIVE_THREAD delivery: ${t.message}",
                            t,
                        )
                    }
                }
            }
            is ShowEvent.Reward -> {
                // Rewards for any other format are dropped, with no listener call and no report.
                if (adFormatType == GarsavanAdFormatType.REWARD) {
                    handler.post { callback.onAdRewarded(value.garsavanAd) }
                }
            }
            is ShowEvent.Hidden -> {
                val ad = value.garsavanAd
                adsImpl.scope.launch { adsImpl.reportHidden(ad, isHoldout) }
                // Runs synchronously, so the consumed ad is recorded before any listener callback
                // for this event is queued.
                adsImpl.notifyAdConsumed(adFormatType, ad)
                // An interstitial swapped to rewarded earns the reward when the ad closes.
                if (adsImpl.isSwappedInterstitial(adFormatType, ad)) {
                    // Posted before onAdHidden, so on the handler the listener sees the reward
                    // first.
                    handler.post { callback.onAdRewarded(ad) }
                }
                handler.post { callback.onAdHidden(ad) }
                // Stop collecting after a terminal event.
                currentCoroutineContext().cancel()
            }
            is ShowEvent.Failed -> {
                val ad = value.garsavanAd
                adsImpl.scope.launch {
                    adsImpl.reportFailure(ad, adFormatType, isHoldout, value)
                }
                adsImpl.notifyAdConsumed(adFormatType, ad)
                handler.post {
                    // Outside holdout the listener gets the error with its message set to null;
                    // holdout sessions get the full error.
                    callback.onAdShowFailed(
                        ad,
                        if (isHoldout) value.error else value.error.copy(message = null),
                    )
                }
                // Same terminal cancel as Hidden: later events from the adapter are dropped.
                currentCoroutineContext().cancel()
            }
        }
    }
}
