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
