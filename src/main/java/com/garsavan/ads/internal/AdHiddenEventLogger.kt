/*
 * Reports that one ad was hidden: each execute call forwards the ad's ids, network and creative,
 * the holdout flag fixed at construction, and the init outcome to the event repository.
 */
package com.garsavan.ads.internal

import com.garsavan.ads.GarsavanAdInternal
import com.garsavan.ads.internal.repository.logAdHiddenEvent

internal class AdHiddenEventLogger(
    private val impl: GarsavanAdsImpl,
    private val garsavanAd: GarsavanAdInternal,
    private val isHoldout: Boolean
) {
    /**
     * The format and ids come from the ad itself. The init outcome is read when this runs, not at
     * construction.
     */
    suspend fun execute() {
        // Same argument order as the click logger.
        impl.eventRepository.logAdHiddenEvent(garsavanAd.requestId,
            garsavanAd.adLoadId, garsavanAd.placementTag, garsavanAd.adUnitId, garsavanAd.adFormat, garsavanAd.networkName,
            garsavanAd.creativeId, isHoldout, impl.configRepository.initOutcome
        )
    }
}
