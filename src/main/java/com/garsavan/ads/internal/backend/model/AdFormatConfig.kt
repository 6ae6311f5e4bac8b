/*
 * Serializable settings for one ad format; missing fields default to enabled, zero delay and no
 * limits.
 */
package com.garsavan.ads.internal.backend.model

import kotlinx.serialization.Serializable

@Serializable
internal data class AdFormatConfig(
    val enabled: Boolean = true,
    val firstShowDelay: Int = 0,
    val limits: List<AdLimit> = emptyList()
) {
    override fun toString(): String {
        // trimMargin removes everything up to each pipe, so only the indentation after it remains.
        return """
        |      {
        |        enabled: $enabled,
        |        firstShowDelay: $firstShowDelay,
        |        limits: [${limits.joinToString(", ") { it.toString() }}]
        |      }
        """.trimMargin()
    }
}
