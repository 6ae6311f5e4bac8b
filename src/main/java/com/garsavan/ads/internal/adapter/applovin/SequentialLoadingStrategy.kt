/*
 * Declares one suspending load over a list of ApplovinAdUnit that ends with a Result holding
 * either the loaded ad or the failure.
 */
package com.garsavan.ads.internal.adapter.applovin

import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanAdInternal
import com.garsavan.ads.internal.model.ApplovinAdUnit

/**
 * Same signature as FullscreenAdapter.loadAdSequential: the ad units are tried in priority order.
 */
internal interface SequentialLoadingStrategy {

    /**
     * trackAdSequentialCall has the same shape as the callback of LoadingStrategy.startLoading.
     */
    suspend fun loadAdSequential(
        adFormatType: GarsavanAdFormatType,
        placementFormat: GarsavanAdFormatType,
        adUnits: List<ApplovinAdUnit>,
        requestId: String,
        trackAdSequentialCall: (GarsavanAdInternal, GarsavanAdFormatType, Boolean, String) -> Unit,
        adInstanceOperations: AdInstanceOperations
    ): Result<GarsavanAdInternal>
}
