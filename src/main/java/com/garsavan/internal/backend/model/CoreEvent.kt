package com.garsavan.internal.backend.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

// Core SDK events with custom payload support
@Serializable
internal sealed class CoreEvent : BaseEvent() {
    /**
     * Wire key stays "customPayload" even if the property is renamed.
     */
    @SerialName("customPayload")
    abstract val customPayload: Map<String, JsonElement>?
}
