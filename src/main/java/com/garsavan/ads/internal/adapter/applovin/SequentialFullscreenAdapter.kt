/*
 * Declares a contract for loading fullscreen ads from a list of AppLovin ad units, with the caller
 * supplying instance creation, per-ad loading and call tracking as functions.
 */
package com.garsavan.ads.internal.adapter.applovin

import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanAdInternal
import com.garsavan.ads.internal.model.ApplovinAdUnit

/**
 * Adapter interface for sequential fullscreen ad loading.
 */
internal interface SequentialFullscreenAdapter {
    /**
     * createAdInstances may return null and startLoadingAd returns a nullable ApplovinAd, so
     * implementations must handle both; the outcome is a Result of GarsavanAdInternal entries, not
     * ApplovinAd values.
     */
    suspend fun loadAdSequential(
        adFormatType: GarsavanAdFormatType,
        placementFormat: GarsavanAdFormatType,
        adUnits: List<ApplovinAdUnit>,
        requestId: String,
        trackAdSequentialCall: (GarsavanAdInternal, GarsavanAdFormatType, Boolean, String?) -> Unit,
        createAdInstances: (List<ApplovinAdUnit>, GarsavanAdFormatType, GarsavanAdFormatType, String) -> List<ApplovinAd>?,
        startLoadingAd: suspend (
            adFormatType: GarsavanAdFormatType,
            placementFormat: GarsavanAdFormatType,
            ad: ApplovinAd,
            isHoldout: Boolean,
            requestId: String?,
            trackAdRequest: (GarsavanAdInternal, GarsavanAdFormatType, Boolean, String?) -> Unit,
        ) -> ApplovinAd?
    ): Result<List<GarsavanAdInternal>>
}
