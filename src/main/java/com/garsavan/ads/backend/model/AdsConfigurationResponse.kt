/*
 * Models the ads configuration reply, where the payload may be absent, so callers must handle null
 * and the log text reads "null".
 */
package com.garsavan.ads.backend.model

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames
import kotlin.text.trimMargin

@Serializable
internal data class AdsConfigurationResponse(
    @OptIn(ExperimentalSerializationApi::class)
    @JsonNames("adsConfiguration", "ads_configuration")
    val adsConfiguration: AdsConfiguration? = null
) {
    override fun toString() = """
        |AdsConfigurationResponse:
        |  adsConfiguration: ${adsConfiguration?.toString() ?: "null"}
        """.trimMargin()
}
