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
internal fun EnvironmentAttributes.toJsonMap(includeGaid: Boolean = true): Map<String, JsonElement> {
    val fullMap = environmentAttributesJson.encodeToJsonElement(EnvironmentAttributes.serializer(), this).jsonObject
    return if (includeGaid) fullMap else fullMap.minus("gaid")
}
