/*
 * Declares everything the SDK drives for fullscreen ads: readiness checks, showing through a
 * ShowSession, per-unit extra parameters, trial loading that keeps going after it returns the
 * first ready ad, one-off holdout loads, and the settings applied to registered ad units. Trial
 * loading and notifyShown both feed the loading strategy, and notifyShown is how the strategy
 * learns that a show happened and the next ad should load. The companion holds state shared by
 * every implementation.
 */
package com.garsavan.ads.internal.adapter

import android.app.Activity
import com.garsavan.ads.GarsavanAdError
import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanAdInternal
import com.garsavan.ads.internal.model.AdUnit
import com.garsavan.internal.backend.model.AdUnitsRegistered
import com.garsavan.internal.backend.model.MediationSettings
import kotlinx.coroutines.flow.MutableSharedFlow

/**
 * Loads and shows interstitial and rewarded ads through the mediation SDK's ad instances.
 */
internal interface FullscreenAdapter {
    /** Whether an ad of [adFormatType] is ready; a null [adUnitId] asks about any instance. */
    fun isReady(adFormatType: GarsavanAdFormatType, adUnitId: String?): Boolean

    /** Shows the best ready ad (or the one of [adUnitId]); failures come as a Failed event. */
    fun show(
        adFormatType: GarsavanAdFormatType,
        activity: Activity,
        adUnitId: String?,
        placementId: String?,
        customData: String?,
    ): ShowSession

    /**
     * Unlike isReady and show, adUnitId is required here, so the parameter is set for one ad unit
     * of the format at a time.
     */
    fun setExtraParameter(adFormatType: GarsavanAdFormatType, adUnitId: String, key: String, value: String?)

    /**
     * Takes any object as its value, unlike the string values of setExtraParameter, and again
     * targets one ad unit.
     */
    fun setLocalExtraParameter(adFormatType: GarsavanAdFormatType, adUnitId: String, key: String, value: Any?)

    /**
     * Starts continuous trial loading and returns the first ready ad. [onAdCompleted] is told the
     * result of each load, [onAdSkipped] each ad unit skipped by cooldown.
     */
    suspend fun loadTrial(
        adFormatType: GarsavanAdFormatType,
        publisherAdUnitId: String?,
        onAdCompleted: (GarsavanAdInternal, GarsavanAdFormatType, Boolean, String) -> Unit,
        onAdSkipped: (String, String, String) -> Unit,
    ): FullscreenAd

    /** Loads [adUnit] once for a holdout user. */
    suspend fun loadHoldout(
        adFormatType: GarsavanAdFormatType,
        adUnit: AdUnit,
        requestId: String,
        trackAdSequentialCall: (GarsavanAdInternal, GarsavanAdFormatType, Boolean, String) -> Unit,
    ): Result<GarsavanAdInternal>

    /** Tells the loading strategy an ad of [adFormatType] was shown. */
    fun notifyShown(adFormatType: GarsavanAdFormatType)

    /** Applies the auto-retry and back-to-back settings to the registered ad units. */
    fun configureMediationSettings(mediationSettings: MediationSettings, registeredAdUnits: AdUnitsRegistered)

    /**
     * Both members are single process-wide values shared by all implementations. A call to emit on
     * isAdShowingFlow suspends until every current collector has taken the value, and a value
     * emitted while nothing collects is lost.
     */
    companion object {
        // Shared instance used for every "no ad" failure. Its stack trace points to where the
        // companion was set up, not to the failed load.
        val noAdAvailableException: Exception = Exception("No ad available")

        // True while a fullscreen ad is showing. With no replay and no buffer, collectors that
        // start late never see an earlier showing state.
        val isAdShowingFlow = MutableSharedFlow<Boolean>(replay = 0, extraBufferCapacity = 0)
    }

    /** A load failure that carries the mediation SDK's error. */
    class AdLoadFailedException(val error: GarsavanAdError) : Exception(error.message)
}
