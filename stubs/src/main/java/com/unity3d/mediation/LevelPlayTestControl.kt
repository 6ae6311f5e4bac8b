// Test control for the LevelPlay stand-in (not a LevelPlay class): no-fill ad units, clicks, and a reset of the shared state.
package com.unity3d.mediation

import com.unity3d.mediation.impression.LevelPlayImpressionData
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

object LevelPlayTestControl {

    /** Revenue of a loaded ad when its config set no higher bid floor. */
    const val DEFAULT_REVENUE = 0.01

    /** Loads of these ad units (fullscreen and banners) answer onAdLoadFailed with a no-fill error. */
    @JvmField
    val noFillAdUnitIds: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** Shows of these ad units (and banner loads) report onAdClicked after the impression. */
    @JvmField
    val clickAdUnitIds: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** Clears every control above and what LevelPlay keeps (init request, consent, metadata, impression listeners). */
    @JvmStatic
    fun reset() {
        noFillAdUnitIds.clear()
        clickAdUnitIds.clear()
        LevelPlay.reset()
    }

    /**
     * Revenue here is the larger of DEFAULT_REVENUE and the bid floor (0.01 with no floor, 0.05
     * for a 0.05 floor), and the network is always ironSource, unlike LevelPlay, which reports the
     * winning network's bid.
     */
    internal fun newAdInfo(adUnitId: String, bidFloor: Double?) = LevelPlayAdInfo(
        adUnitId = adUnitId,
        revenue = maxOf(DEFAULT_REVENUE, bidFloor ?: 0.0),
        country = Locale.getDefault().country,
        adNetwork = "ironSource",
    )

    internal fun noFill() = LevelPlayAdError(509, "No fill")

    internal fun notReady() = LevelPlayAdError(510, "Ad not ready")

    internal fun impressionOf(adInfo: LevelPlayAdInfo, placement: String?) =
        LevelPlayImpressionData(
            mediationAdUnitId = adInfo.adUnitId,
            revenue = adInfo.revenue,
            adNetwork = adInfo.adNetwork,
            placement = placement,
            creativeId = adInfo.creativeId,
            precision = adInfo.precision,
        )
}
