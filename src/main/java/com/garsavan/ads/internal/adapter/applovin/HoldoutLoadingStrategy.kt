/*
 * Declares the contract for loading a single AppLovin ad unit under the holdout strategy, giving
 * back the loaded ad or a failure while reporting through the tracking callback.
 */
package com.garsavan.ads.internal.adapter.applovin

import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanAdInternal
import com.garsavan.ads.internal.model.ApplovinAdUnit

internal interface HoldoutLoadingStrategy {
    
    suspend fun loadAdHoldout(
        adFormatType: GarsavanAdFormatType,
        adUnit: ApplovinAdUnit,
        requestId: String,
        trackAdSequentialCall: (GarsavanAdInternal, GarsavanAdFormatType, Boolean, String) -> Unit,
        adInstanceOperations: AdInstanceOperations
    ): Result<GarsavanAdInternal>
}
