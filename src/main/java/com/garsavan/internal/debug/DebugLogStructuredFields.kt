package com.garsavan.internal.debug

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Structured fields for a debug log entry.
 *
 * Optional error fields are serialized under dot-notated top-level keys
 * (`error.type`, `error.message`, `error.stack`) and are left out when null.
 */
@Serializable
internal data class DebugLogStructuredFields(
    val eventType: String,
    val userId: String,
    val appId: String,
    val sdkVersion: String,
    val timestamp: Long,
    val isHoldout: JsonElement,
    val code: String,
    val message: String,
    @SerialName("error.type") val errorType: String? = null,
    @SerialName("error.message") val errorMessage: String? = null,
    @SerialName("error.stack") val errorStack: String? = null,
)
