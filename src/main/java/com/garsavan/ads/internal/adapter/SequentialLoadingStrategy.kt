package com.garsavan.ads.internal.adapter

import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanAdInternal
import com.garsavan.ads.internal.model.AdUnit

/**
 * Contract for loading multiple ad units sequentially.
 */
internal interface SequentialLoadingStrategy {
    /**
     * Loads a list of ad units one by one in priority order.
     *
     * @param adFormatType The format of the ad.
     * @param adUnits List of ad units to load.
     * @param adInstanceOperations Reference to AdInstanceOperations for single-ad loading.
     * @return [Result] containing the loaded ad or failure.
     */
    suspend fun loadAdSequential(
        adFormatType: GarsavanAdFormatType,
        placementFormat: GarsavanAdFormatType,
        adUnits: List<AdUnit>,
        requestId: String,
        trackAdSequentialCall: (GarsavanAdInternal?, GarsavanAdFormatType, Boolean, String) -> Unit,
        adInstanceOperations: AdInstanceOperations,
    ): Result<GarsavanAdInternal>
}
