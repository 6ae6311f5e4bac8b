/*
 * Models a JSON config reply that holds two optional sets of ad units, each under its own key.
 */
package com.garsavan.ads.internal.backend.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Both fields default to null, so a reply that lacks either key still decodes.
 */
@Serializable
internal data class ConfigServiceResponse(
    @SerialName("adunits_applovin") val adUnitsApplovin: AdUnitsResponse? = null,
    @SerialName("adunits_levelplay") val adUnitsLevelplay: AdUnitsResponse? = null
)
