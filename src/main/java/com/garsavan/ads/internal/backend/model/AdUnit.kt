/*
 * Describes one ad unit's identifier, timeout in seconds and two optional bid floors.
 */
package com.garsavan.ads.internal.backend.model

import kotlinx.serialization.Serializable

/**
 * Both floors default to null, so input that lacks them still decodes.
 */
@Serializable
internal data class AdUnit(
    val adUnitId: String,
    val timeoutSecs: Long,
    val dynamicBidFloor: Double? = null,
    val bidFloor: Double? = null
)
