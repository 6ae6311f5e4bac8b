/*
 * Handles a newly generated ad-review creative ID in two independent ways. A coroutine on the
 * given scope logs an event to the event repository. A runnable posted through AndroidHandler
 * passes the creative ID and a public ad to the optional listener. Neither step waits for the
 * other.
 */
package com.garsavan.ads.internal.adapter.applovin

import com.garsavan.ads.GarsavanAd
import com.garsavan.ads.GarsavanAdInternal
import com.garsavan.ads.toGarsavanAd
import com.garsavan.ads.internal.repository.logAdReviewCreativeIdGeneratedEvent
import com.garsavan.internal.backend.model.InitOutcome
import com.garsavan.internal.repository.EventRepository
import com.garsavan.internal.util.AndroidHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class AppLovinAdReviewReporter(
    private val eventRepository: EventRepository,
    private val scope: CoroutineScope,
    private val isHoldout: () -> Boolean,
    private val initOutcome: () -> InitOutcome?,
    private val mediatorCountryCodeProvider: () -> String,
) {
    @Volatile
    var listener: ((String, GarsavanAd) -> Unit)? = null

    fun report(creativeId: String, ad: GarsavanAdInternal) {
        // The holdout, init-outcome and country-code providers are read inside the coroutine, so
        // they give the values at the time it runs, not at the time report was called.
        scope.launch {
            eventRepository.logAdReviewCreativeIdGeneratedEvent(
                requestId = ad.requestId,
                adLoadId = ad.adLoadId,
                cpmFloorAdUnitId = ad.adUnitId,
                adFormat = ad.adFormat,
                source = ad.networkName,
                creativeId = creativeId,
                isHoldout = isHoldout(),
                initOutcome = initOutcome(),
                mediatorCountryCode = mediatorCountryCodeProvider(),
            )
        }
        val publicAd = ad.toGarsavanAd()
        // The listener is read when the posted runnable runs, not when it is posted; if it is null
        // at that moment, nothing is delivered.
        AndroidHandler.createHandler().post { listener?.invoke(creativeId, publicAd) }
    }
}
