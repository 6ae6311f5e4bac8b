/*
 * Groups serializable ad unit lists by ad format, with one list per format.
 */
package com.garsavan.internal.backend.model

import com.garsavan.ads.internal.model.AdUnit
import kotlinx.serialization.Serializable

/**
 * Every list defaults to empty, so a format missing from decoded input gives no ad units instead
 * of failing.
 */
@Serializable
internal data class StrategyAdUnits(
    val interstitial: List<AdUnit> = emptyList(),
    val rewarded: List<AdUnit> = emptyList(),
    val banner: List<AdUnit> = emptyList(),
    val mrec: List<AdUnit> = emptyList(),
    val appOpen: List<AdUnit> = emptyList()
)
