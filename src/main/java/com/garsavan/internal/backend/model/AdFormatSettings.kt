/*
 * A serializable data holder for three optional settings values.
 */
package com.garsavan.internal.backend.model

import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so absent keys still decode.
 */
@Serializable
internal data class AdFormatSettings(
    val lowCpmShowPercentage: Float? = null,
    val cooldownSeconds: Int? = null,
    val swapRvInter: Boolean? = null,
)
