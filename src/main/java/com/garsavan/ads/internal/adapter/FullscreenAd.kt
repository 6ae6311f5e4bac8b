package com.garsavan.ads.internal.adapter

import android.app.Activity
import com.garsavan.ads.GarsavanAdError
import com.garsavan.ads.GarsavanAdInternal
import com.garsavan.ads.internal.ConsentSnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

/**
 * One fullscreen (interstitial or rewarded) ad instance of a mediation SDK, bound to one ad unit
 * and reused across loads.
 */
internal interface FullscreenAd : GarsavanAdInternal {
    /** Whether this instance is the fallback (lowest floor) ad unit of its format. */
    val isFallback: Boolean

    /** The bid floor of the ad unit, as last set by the strategy. */
    val bidFloor: Double

    /** The request-level floor sent to the mediation SDK, if any. */
    override val overrideBidFloor: Double?

    /** Consent published on the instance right before it loads; carried in its events. */
    var consentSnapshot: ConsentSnapshot

    /**
     * Bumped each time the mediation SDK drops a loaded ad (an auto-reload that failed); a
     * change from the value seen at load time means the loaded ad is gone.
     */
    val invalidationCount: StateFlow<Int>

    /** Whether a loaded ad is ready to show. */
    val isReady: Boolean

    /** The last load error as text, or null. */
    val loadErrorMsg: String?

    /** The last load error, or null. */
    val loadError: GarsavanAdError?

    /** The last show error as text, or null. */
    val showErrorMsg: String?

    /** Loads an ad with these ids; suspends until the SDK reports the result (true on success). */
    suspend fun loadAd(adLoadId: String, requestId: String): Boolean

    /** Shows the loaded ad; the returned flow carries the show's events. */
    fun showAd(activity: Activity, placementId: String?, customData: String?): Flow<ShowEvent>

    /** Releases the instance. */
    fun destroy()

    /** Sets an extra parameter on the SDK ad; null clears it. */
    fun setExtraParameter(key: String, value: String?)

    /** Sets a local extra parameter (any object) on the SDK ad. */
    fun setLocalExtraParameter(key: String, value: Any?)

    /** Sets the floors used by the next load. */
    fun updateBidFloor(bidFloor: Double, overrideBidFloor: Double?)
}
