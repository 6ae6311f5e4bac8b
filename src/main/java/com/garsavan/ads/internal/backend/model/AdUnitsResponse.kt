/*
 * Holds the decoded ad unit list and loading flags from a backend config.
 */
package com.garsavan.ads.internal.backend.model

import kotlinx.serialization.Serializable

/**
 * Missing JSON fields decode to the defaults, so an absent inHoldout becomes true.
 */
@Serializable
internal data class AdUnitsResponse(
    val adUnits: List<AdUnit> = emptyList(),
    val inHoldout: Boolean = true,
    val dynamicKeyName: String? = null,
    val isParallelLoading: Boolean = true,
    val lowCpmShowPercentage: Float? = null
)
