package com.garsavan.ads.internal.adapter

import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanAdInternal
import com.garsavan.ads.internal.model.AdUnit

/**
 * Strategy interface for parallel ad loading.
 */
internal interface ParallelLoadingStrategy {
    /**
     * Load ad with parallel ad loading approach.
     *
     * @param adFormatType The ad format type.
     * @param placementFormat The placement format.
     * @param adUnits List of ad units to load in parallel.
     * @param requestId The request ID for analytics.
     * @param trackAdSequentialCall Callback for tracking analytics.
     * @param adInstanceOperations Access to ad instance operations.
     * @return Result containing the loaded ad or error.
     */
    suspend fun loadAdParallel(
        adFormatType: GarsavanAdFormatType,
        placementFormat: GarsavanAdFormatType,
        adUnits: List<AdUnit>,
        requestId: String,
        trackAdSequentialCall: (
            ad: GarsavanAdInternal?,
            placementFormatType: GarsavanAdFormatType,
            isHoldout: Boolean,
            errorMessage: String,
        ) -> Unit,
        adInstanceOperations: AdInstanceOperations,
    ): Result<GarsavanAdInternal>
}
