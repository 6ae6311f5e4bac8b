/*
 * Builds and sends one show-failure event, pairing the ad's ids with the format type and the
 * failed show event supplied by the caller.
 */
package com.garsavan.ads.internal

import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanAdInternal
import com.garsavan.ads.internal.adapter.ShowEvent
import com.garsavan.ads.internal.repository.logAdShowFailedEvent

internal class AdShowFailedEventLogger(
    private val impl: GarsavanAdsImpl,
    private val garsavanAd: GarsavanAdInternal,
    private val adFormatType: GarsavanAdFormatType,
    private val isHoldout: Boolean,
    private val event: ShowEvent.Failed
) {
    /**
     * The logged message has the form "Show failed for <format>, Error: <message>".
     */
    suspend fun execute() {
        // The format comes from adFormatType, not from the ad, and the ad unit id goes last. With
        // a format named X and an error message of "timeout", the text is "Show failed for X,
        // Error: timeout".
        impl.eventRepository.logAdShowFailedEvent(garsavanAd.requestId,
            garsavanAd.adLoadId,adFormatType.name,garsavanAd.networkName,
            garsavanAd.creativeId,isHoldout,impl.configRepository.initOutcome,
            "Show failed for ${adFormatType.name}, Error: ${event.error.message}",garsavanAd.adUnitId)
    }
}
