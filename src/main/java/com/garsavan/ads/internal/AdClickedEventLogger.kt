/*
 * Sends one ad-clicked event per execute call, taking every id, the network and the creative from
 * the wrapped ad and combining them with the holdout flag fixed at construction.
 */
package com.garsavan.ads.internal

import com.garsavan.ads.GarsavanAdInternal
import com.garsavan.ads.internal.repository.logAdClickedEvent

internal class AdClickedEventLogger(
    private val impl: GarsavanAdsImpl,
    private val garsavanAd: GarsavanAdInternal,
    private val isHoldout: Boolean
) {
    /**
     * The format logged comes from the ad itself, not a caller-supplied type. The init outcome is
     * read at the moment of logging.
     */
    suspend fun execute() {
        // Arguments are positional: the ids first, then network, creative, holdout flag and init
        // outcome.
        impl.eventRepository.logAdClickedEvent(garsavanAd.requestId,
            garsavanAd.adLoadId,garsavanAd.placementTag,garsavanAd.adUnitId,
            garsavanAd.adFormat,garsavanAd.networkName,garsavanAd.creativeId,
            isHoldout,impl.configRepository.initOutcome)
    }
}
