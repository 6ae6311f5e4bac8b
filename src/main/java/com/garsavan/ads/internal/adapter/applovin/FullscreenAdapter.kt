package com.garsavan.ads.internal.adapter.applovin

import android.app.Activity
import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanAdInternal
import com.garsavan.ads.internal.adapter.ShowEvent
import com.garsavan.ads.internal.model.ApplovinAdUnit
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow

/**
 * Fullscreen ad adapter
 */
internal interface FullscreenAdapter {
    
    /**
     * Configure AppLovin auto retry for the given ad unit ids
     */
    fun configureApplovinAutoRetryForAdUnitIds(adUnits: List<String>)


    /**
     * Load ads from AppLovin - Parallel waterfall strategy
     */
    suspend fun loadAdParallel(
        adFormatType: GarsavanAdFormatType,
        placementFormat: GarsavanAdFormatType,
        adUnits: List<ApplovinAdUnit>,
        requestId: String,
        trackAdSequentialCall: (GarsavanAdInternal, GarsavanAdFormatType, Boolean, String) -> Unit,
        adInstanceOperations: AdInstanceOperations
    ): Result<GarsavanAdInternal>
    
    /**
     * Load ads from AppLovin - Sequential waterfall strategy
     */
    suspend fun loadAdSequential(
        adFormatType: GarsavanAdFormatType,
        placementFormat: GarsavanAdFormatType,
        adUnits: List<ApplovinAdUnit>,
        requestId: String,
        trackAdSequentialCall: (GarsavanAdInternal, GarsavanAdFormatType, Boolean, String) -> Unit,
        adInstanceOperations: AdInstanceOperations
    ): Result<GarsavanAdInternal>
    
    /**
     * Load ads from AppLovin - Holdout strategy
     */
    suspend fun loadAdHoldout(
        adFormatType: GarsavanAdFormatType,
        adUnit: ApplovinAdUnit,
        requestId: String,
        trackAdSequentialCall: (GarsavanAdInternal, GarsavanAdFormatType, Boolean, String) -> Unit,
        adInstanceOperations: AdInstanceOperations
    ): Result<GarsavanAdInternal>
    
    /**
     * Check if ad is ready
     */
    fun isAdReady(adFormatType: GarsavanAdFormatType, adUnitId: String?): Boolean
    
    /**
     * Show fullscreen ad
     */
    fun showAd(
        adFormatType: GarsavanAdFormatType,
        activity: Activity,
        adUnitId: String?,
        placementId: String?,
        customData: String?
    ): Flow<ShowEvent>
    
    /**
     * Set AppLovin ad extra parameter
     */
    fun setAdExtraParameter(adFormatType: GarsavanAdFormatType, adUnitId: String, key: String, value: String?)
    
    /**
     * Set AppLovin ad local extra parameter
     */
    fun setAdLocalExtraParameter(adFormatType: GarsavanAdFormatType, adUnitId: String, key: String, value: Any?)
    
    companion object {
        // Shared instance used for every "no ad" failure. Its stack trace points to where the
        // companion was set up, not to the failed load.
        val noAdAvailableException: Exception = Exception("No ad available")
        
        // With no replay and no buffer, collectors that start late never see an earlier showing
        // state. Emit suspends until each current collector takes the value.
        val isAdShowingFlow = MutableSharedFlow<Boolean>(replay = 0, extraBufferCapacity = 0)
    }
}
