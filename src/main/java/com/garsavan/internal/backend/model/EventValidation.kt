/*
 * Checks and cleans flat JSON property maps used as event payloads. validatePayload walks each
 * entry and returns the first rule breach as a message, or null when all pass; it changes nothing.
 * correctPayloadStrings returns a new map in which every string value, including strings inside
 * arrays, longer than MAX_STRING_LENGTH is cut and suffixed, with a warning logged. The helpers
 * below classify primitives for both.
 */
package com.garsavan.internal.backend.model

import com.garsavan.internal.util.GarsavanLogger
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull

/**
 * Event validation extensions
 */
private const val TAG = "GarsavanAnalytics"
internal const val MAX_PROPERTIES = 100
internal const val MAX_STRING_LENGTH = 200
internal const val TRUNCATION_SUFFIX = "...[truncated]"

/**
 * Checks run in map iteration order and the first failure returns at once, so at most one message
 * comes back; an empty map is valid.
 */
fun Map<String, JsonElement>.validatePayload(payloadName: String): String? {
    if (this.size > MAX_PROPERTIES) {
        return "$payloadName has more than $MAX_PROPERTIES properties"
    }
    this.forEach { (key, value) ->
        when (value) {
            is JsonPrimitive -> {
                when {
                    // A non-string primitive whose content parses as neither a number nor a
                    // boolean falls to the error branch.
                    value.isString || value.isNumber() || value.isBoolean() || value.isNull() -> { /* valid */ }
                    else -> return "$payloadName['$key'] has illegal primitive type"
                }
            }
            is JsonArray -> {
                when {
                    value.isEmpty() -> { /* valid */ }
                    // Arrays share the same cap as the property count.
                    value.size > MAX_PROPERTIES -> return "$payloadName['$key'] has more than $MAX_PROPERTIES elements"
                    // The first element fixes the expected type; for example, ["a", 1] takes this
                    // branch and fails at 1.
                    value.first() is JsonPrimitive && (value.first() as JsonPrimitive).isString -> {
                        if (!value.all { it is JsonPrimitive && it.isString })
                            return "$payloadName['$key'] must be an array of strings"
                    }
                    value.first() is JsonPrimitive && (value.first() as JsonPrimitive).isNumber() -> {
                        // The isString check is needed because isNumber parses content, so the
                        // string "5" in [1, "5"] would otherwise pass.
                        if (!value.all { it is JsonPrimitive && !it.isString && it.isNumber() })
                            return "$payloadName['$key'] must be an array of numbers"
                    }
                    value.first() is JsonPrimitive && (value.first() as JsonPrimitive).isBoolean() -> {
                        if (!value.all { it is JsonPrimitive && !it.isString && it.isBoolean() })
                            return "$payloadName['$key'] must be an array of booleans"
                    }
                    else -> return "$payloadName['$key'] has illegal array type"
                }
            }
            else -> return "$payloadName['$key'] contains nested objects which are not allowed"
        }
    }
    return null
}

/**
 * Truncates over-long string values, including strings inside arrays
 */
fun Map<String, JsonElement>.correctPayloadStrings(eventName: String): Map<String, JsonElement> {
    // Keys are kept; nested objects and non-primitive array items pass through unchanged.
    return this.mapValues { (key, value) ->
        when (value) {
            is JsonPrimitive -> value.truncateIfNeeded(eventName, key)
            is JsonArray -> JsonArray(
                value.mapIndexed { index, item ->
                    if (item is JsonPrimitive) item.truncateIfNeeded(eventName, "$key[$index]")
                    else item
                }
            )
            else -> value
        }
    }
}

/**
 * This parses the content, so it is also true for string primitives such as "42".
 */
internal fun JsonPrimitive.isNumber(): Boolean =
    this.longOrNull != null || this.doubleOrNull != null

internal fun JsonElement.isBoolean(): Boolean =
    this is JsonPrimitive && this.booleanOrNull != null

internal fun JsonElement.isNull(): Boolean =
    this === JsonNull

fun JsonPrimitive.truncateIfNeeded(eventName: String, key: String): JsonPrimitive {
    // Numbers, booleans and null are returned unchanged.
    if (!this.isString) return this
    return JsonPrimitive(this.content.truncate(eventName, key))
}

/**
 * A 250-character string becomes its first 200 characters plus the 14-character suffix, 214 in
 * all; no warning is logged.
 */
fun String.truncate(maxLength: Int = MAX_STRING_LENGTH): String {
    return if (this.length > maxLength) {
        this.take(maxLength) + TRUNCATION_SUFFIX
    } else {
        this
    }
}

/**
 * This behaves like the overload above but logs the event name and key when it cuts.
 */
fun String.truncate(eventName: String, key: String, maxLength: Int = MAX_STRING_LENGTH): String {
    return if (this.length > maxLength) {
        GarsavanLogger.warn(TAG, "String too long in $eventName.$key, truncated")
        this.take(maxLength) + TRUNCATION_SUFFIX
    } else {
        this
    }
}
