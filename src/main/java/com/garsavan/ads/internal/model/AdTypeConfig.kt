package com.garsavan.ads.internal.model

/**
 * Defaults give no ad units, a 20-second cooldown, and swapping off.
 */
internal data class AdTypeConfig(
    val adUnits: List<AdUnit> = emptyList(),
    val cooldownSeconds: Int = 20,
    val lowCpmShowPercentage: Float = 0f,
    val swapRvInter: Boolean = false
)
