package com.garsavan.ads.backend.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Config response with the AppLovin ad units nested under the [applovinAdUnitsConfigKey] field.
 */
@Serializable
data class ConfigResponse(
    @SerialName(applovinAdUnitsConfigKey)
    val adunitsApplovin: AdUnitsResponse,
)

/** Serial name of the field holding the AppLovin ad units. */
const val applovinAdUnitsConfigKey = "adunits_applovin"
