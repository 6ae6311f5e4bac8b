package com.garsavan.internal.debug

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Data model for debug log entries.
 *
 * This model represents a single debug log entry that will be sent to the debug logging service.
 *
 * @property service Service or component name
 * @property severity Log level
 * @property payload Additional context as JSON object - any structured data
 */
@Serializable
internal data class DebugLogData(
    val service: String,
    val severity: String,
    val payload: JsonObject
)
