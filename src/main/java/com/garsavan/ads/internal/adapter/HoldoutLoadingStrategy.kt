package com.garsavan.ads.internal.adapter

import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanAdInternal
import com.garsavan.ads.internal.model.AdUnit

/**
 * Strategy interface for holdout ad loading.
 */
internal interface HoldoutLoadingStrategy {
    /**
     * Load ad with holdout configuration.
     *
     * @param adFormatType The ad format type.
     * @param adUnit The ad unit to load.
     * @param requestId The request ID for analytics.
     * @param trackAdSequentialCall Callback for tracking analytics.
     * @param adInstanceOperations Access to ad instance operations.
     * @return Result containing the loaded ad or error.
     */
    suspend fun loadAdHoldout(
        adFormatType: GarsavanAdFormatType,
        adUnit: AdUnit,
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
