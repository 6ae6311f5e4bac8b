/*
 * Serializable event carrying a user's complete state attribute map, encoded as a StateUpdateEvent
 * subtype under the "fullStateUpdate" serial name.
 */
package com.garsavan.internal.backend.model

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
@SerialName("fullStateUpdate")
internal data class FullStateUpdateEvent(
    override val eventId: String,
    override val appId: String,
    override val eventTime: Long,
    override val userId: String,
    override val userStateAttributes: Map<String, JsonElement>,
    override val environmentAttributes: EnvironmentAttributes? = null,
) : StateUpdateEvent() {
    /**
     * Forces eventType into the output, since kotlinx.serialization skips properties equal to
     * their default unless encodeDefaults is enabled.
     */
    @EncodeDefault
    override val eventType: String = "fullStateUpdate"
}
