package com.garsavan.internal.backend.model

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonObject

private val environmentAttributesJson = Json {
    // Null fields are omitted instead of written as JSON null, so absent attributes never appear
    // as keys.
    explicitNulls = false
}

/**
 * Encodes the attributes as a JSON map without null fields, dropping "gaid" unless
 * [includeGaid] is set.
 */
fun EnvironmentAttributes.toJsonMap(includeGaid: Boolean = true): Map<String, JsonElement> {
    val fullMap = environmentAttributesJson.encodeToJsonElement(this).jsonObject
    return if (includeGaid) fullMap else fullMap.minus("gaid")
}

/** Returns a copy of the event with [customPayload] as its custom payload. */
fun CoreEvent.copyWith(customPayload: Map<String, JsonElement>?): CoreEvent = when (this) {
    is PurchaseEvent -> copy(customPayload = customPayload)
    is ImpressionEvent -> copy(customPayload = customPayload)
    is SessionStartEvent -> copy(customPayload = customPayload)
    is InstallEvent -> copy(customPayload = customPayload)
    is CustomEvent -> copy(customPayload = customPayload)
}

/**
 * Returns a copy with the given state attributes; every subtype needs its own branch, as the when
 * has no else.
 */
fun StateUpdateEvent.copyWith(userStateAttributes: Map<String, JsonElement>): StateUpdateEvent =
    when (this) {
        is FullStateUpdateEvent -> copy(userStateAttributes = userStateAttributes)
        is PartialStateUpdateEvent -> copy(userStateAttributes = userStateAttributes)
    }
