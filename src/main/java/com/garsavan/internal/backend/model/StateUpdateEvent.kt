/*
 * Declares a sealed serializable BaseEvent family whose subclasses must each supply a
 * userStateAttributes map of JSON values.
 */
package com.garsavan.internal.backend.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
internal sealed class StateUpdateEvent : BaseEvent() {
    @SerialName("userStateAttributes")
    abstract val userStateAttributes: Map<String, JsonElement>
}
