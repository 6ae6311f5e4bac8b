/*
 * Serializable payload pairing a list of ad units with a holdout flag.
 */
package com.garsavan.ads.backend.model

import kotlinx.serialization.Serializable

@Serializable
public data class AdUnitsResponse(val adUnits: List<AdUnit>, val inHoldout: Boolean)
