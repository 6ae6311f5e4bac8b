package com.garsavan.internal.backend.model

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonObject

/**
 * Keys are the serial names of the EnvironmentAttributes properties, and the default Json leaves
 * out properties still at their default value.
 */
internal fun EnvironmentAttributes.toJsonMap(): Map<String, JsonElement> {
    // jsonObject cannot fail here, because a class serializer always encodes to a JSON object.
    return Json.encodeToJsonElement(EnvironmentAttributes.serializer(), this).jsonObject
}

/**
 * With no else branch, every subtype needs its own branch here. A null customPayload clears the
 * payload in the copy.
 */
internal fun CoreEvent.copyWith(customPayload: Map<String, JsonElement>?): CoreEvent = when (this) {
    is PurchaseEvent -> copy(customPayload = customPayload)
    is SessionStartEvent -> copy(customPayload = customPayload)
    is InstallEvent -> copy(customPayload = customPayload)
    is ImpressionEvent -> copy(customPayload = customPayload)
    is CustomEvent -> copy(customPayload = customPayload)
}

internal fun StateUpdateEvent.copyWith(userStateAttributes: Map<String, JsonElement>): StateUpdateEvent = when (this) {
    is FullStateUpdateEvent -> copy(userStateAttributes = userStateAttributes)
    is PartialStateUpdateEvent -> copy(userStateAttributes = userStateAttributes)
}

/**
 * Returns a new instance carrying attrs and leaves the receiver as it was. Event has a branch here
 * as well as every CoreEvent and StateUpdateEvent subtype.
 */
internal fun BaseEvent.withEnvironmentAttributes(attrs: EnvironmentAttributes): BaseEvent {
    return when (this) {
        is Event -> copy(environmentAttributes = attrs)
        is PurchaseEvent -> copy(environmentAttributes = attrs)
        is SessionStartEvent -> copy(environmentAttributes = attrs)
        is InstallEvent -> copy(environmentAttributes = attrs)
        is ImpressionEvent -> copy(environmentAttributes = attrs)
        is CustomEvent -> copy(environmentAttributes = attrs)
        is FullStateUpdateEvent -> copy(environmentAttributes = attrs)
        is PartialStateUpdateEvent -> copy(environmentAttributes = attrs)
    }
}
