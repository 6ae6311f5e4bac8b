/*
 * Rebuilds an event as the same concrete subtype with one field swapped, so `copy` carries every
 * other field over unchanged.
 */
package com.garsavan.internal.backend.model

import kotlinx.serialization.json.JsonElement

/**
 * Null clears the payload; the `when` has no `else`, so a new subtype will not compile until it
 * gets a branch here.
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
