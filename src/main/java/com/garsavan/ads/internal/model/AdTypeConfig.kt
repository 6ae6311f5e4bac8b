/*
 * Per-ad-type settings whose omitted fields default to no ad units, no swap, and Strategy
 * constants.
 */
package com.garsavan.ads.internal.model

internal data class AdTypeConfig(
    val adUnits: List<AdUnit> = emptyList(),
    val cooldownSeconds: Int = Strategy.DEFAULT_COOLDOWN_SECONDS,
    val lowCpmShowPercentage: Float = Strategy.DEFAULT_LOW_CPM_SHOW_PERCENTAGE,
    val swapRvInter: Boolean = false
)
