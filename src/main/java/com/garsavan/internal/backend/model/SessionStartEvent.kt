/*
 * Models a session-start CoreEvent, serialized polymorphically as "sessionStart"; payload and
 * environment data are optional and default to null.
 */
package com.garsavan.internal.backend.model

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
@SerialName("sessionStart")
internal data class SessionStartEvent(
    override val eventId: String,
    override val appId: String,
    override val eventTime: Long,
    override val userId: String,
    override val customPayload: Map<String, JsonElement>? = null,
    override val environmentAttributes: EnvironmentAttributes? = null
) : CoreEvent() {
    /**
     * EncodeDefault keeps this constant in the JSON even when defaults are not encoded, where it
     * would otherwise be dropped as equal to its default.
     */
    @EncodeDefault
    override val eventType: String = "sessionStart"
}
