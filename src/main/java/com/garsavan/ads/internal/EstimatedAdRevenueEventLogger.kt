/*
 * Turns one revenue show event into an estimated-revenue log entry, adding the mediator name, the
 * country code, and the consent and floors of the ad as it was served.
 */
package com.garsavan.ads.internal

import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanAdInternal
import com.garsavan.ads.internal.adapter.ServedAdSnapshot
import com.garsavan.ads.internal.adapter.ShowEvent
import com.garsavan.ads.internal.repository.logEstimatedAdRevenueEvent

internal class EstimatedAdRevenueEventLogger(
    private val event: ShowEvent.Revenue,
    private val impl: GarsavanAdsImpl,
    private val adFormatType: GarsavanAdFormatType,
    private val servedAd: ServedAdSnapshot?,
    private val isHoldout: Boolean
) {
    suspend fun execute() {
        // The ad and its revenue come from the event, so no separate ad is passed in. Both the
        // ad's own format and adFormatType.name are logged.
        val ad = event.garsavanAd
        // When there is no served snapshot, the bid floor and fallback flag are logged as null.
        impl.eventRepository.logEstimatedAdRevenueEvent(
            ad.requestId,
            ad.adLoadId, ad.placementTag, ad.adUnitId,
            ad.adFormat, ad.networkName, ad.revenue,
            ad.creativeId, isHoldout,
            impl.configRepository.initOutcome,
            adFormatType.name, impl.mediationInitializer.countryCode, impl.mediatorName,
            // Consent captured when the ad was served, else the current one
            (servedAd?.consentSnapshot ?: impl.consentSnapshotProvider.invoke())
            , servedAd?.overrideBidFloor, servedAd?.isFallback
        )
    }
}
