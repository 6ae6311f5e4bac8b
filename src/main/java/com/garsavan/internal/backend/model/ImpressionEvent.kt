/*
 * Carries the shared CoreEvent fields plus a numeric value, impression type, mediator, source and
 * placement. The type field is written to JSON as "impressionType". Placement, custom payload and
 * environment attributes default to null.
 */
package com.garsavan.internal.backend.model

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/** Ad impression event, serialized under the "impression" type name. */
@Serializable
@SerialName("impression")
internal data class ImpressionEvent(
    override val eventId: String,
    override val appId: String,
    override val eventTime: Long,
    override val userId: String,
    val value: Double,
    @SerialName("impressionType") val type: String,
    val mediator: String,
    val source: String,
    val placement: String? = null,
    override val customPayload: Map<String, JsonElement>? = null,
    override val environmentAttributes: EnvironmentAttributes? = null,
) : CoreEvent() {
    /**
     * kotlinx.serialization leaves out properties that still hold their default value, so this
     * keeps eventType in every encoded event.
     */
    @EncodeDefault
    override val eventType: String = "impression"
}
