/*
 * Bundles one ad unit's settings into an immutable value with generated equality and copy().
 */
package com.garsavan.ads.internal.model

data class ApplovinAdUnit(
    val adUnitId: String,
    val timeoutSecs: Long,
    val requestLevelBidFloor: Pair<String, Double>?,
    val bidFloor: Double,
    val lowCpmShowPercentage: Float
)
