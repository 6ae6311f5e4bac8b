/*
 * Groups registered ad units into one list per ad format.
 */
package com.garsavan.internal.backend.model

import kotlinx.serialization.Serializable

/**
 * Any format key missing from the decoded input becomes an empty list.
 */
@Serializable
internal data class AdUnitsRegistered(
    val interstitial: List<RegisteredAdUnit> = emptyList(),
    val rewarded: List<RegisteredAdUnit> = emptyList(),
    val banner: List<RegisteredAdUnit> = emptyList(),
    val mrec: List<RegisteredAdUnit> = emptyList(),
    val appOpen: List<RegisteredAdUnit> = emptyList(),
)
