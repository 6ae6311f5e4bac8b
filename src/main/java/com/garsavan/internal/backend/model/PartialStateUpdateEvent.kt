/*
 * Defines a kotlinx.serialization event holding a user's state attributes, identified by the
 * polymorphic name "partialStateUpdate".
 */
package com.garsavan.internal.backend.model

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
@SerialName("partialStateUpdate")
internal data class PartialStateUpdateEvent(
    override val eventId: String,
    override val appId: String,
    override val eventTime: Long,
    override val userId: String,
    override val userStateAttributes: Map<String, JsonElement>,
    override val environmentAttributes: EnvironmentAttributes? = null
) : StateUpdateEvent() {
    @EncodeDefault
    override val eventType: String = "partialStateUpdate"
}
