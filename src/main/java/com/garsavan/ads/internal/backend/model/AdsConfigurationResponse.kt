/*
 * Wraps an optional ads configuration decoded from either camelCase or snake_case JSON keys; an
 * absent key leaves it null.
 */
package com.garsavan.ads.internal.backend.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

@Serializable
internal data class AdsConfigurationResponse(
    @JsonNames("adsConfiguration", "ads_configuration")
    val adsConfiguration: AdsConfiguration? = null,
) {
    /**
     * trimMargin cuts each line up to its bar, so the field prints indented two spaces under the
     * header.
     */
    override fun toString(): String = """
        |AdsConfigurationResponse:
        |  adsConfiguration: ${adsConfiguration?.toString() ?: "null"}
        """.trimMargin()
}
