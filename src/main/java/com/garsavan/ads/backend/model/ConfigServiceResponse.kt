package com.garsavan.ads.backend.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Config response with the AppLovin ad units nested under the [applovinAdUnitsConfigKey] field.
 *
 * The field is optional and defaults to null.
 */
@Serializable
data class ConfigServiceResponse(
    @SerialName(applovinAdUnitsConfigKey)
    val adunitsApplovin: AdUnitsResponse? = null,
)
