package com.garsavan.internal.backend.model

import kotlinx.serialization.Serializable

/**
 * Both fields default to null, so a body omitting either still decodes.
 */
@Serializable
internal data class FetchStrategyResponse(
    val settings: StrategySettings? = null,
    val adUnits: StrategyAdUnits? = null,
) {
    // True when at least one interstitial or rewarded unit has a usable id.
    fun hasAdUnits(): Boolean {
        // Absent adUnits counts as no usable units.
        val strategyAdUnits = adUnits ?: return false
        return strategyAdUnits.interstitial.any { it.hasUsableAdUnitId } ||
            strategyAdUnits.rewarded.any { it.hasUsableAdUnitId }
    }
}
