/*
 * Models a serializable purchase event: the shared CoreEvent fields plus product, currency, amount
 * and status, with optional error, reference, payload and environment data.
 */
package com.garsavan.internal.backend.model

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * In polymorphic serialization, "purchase" names this subclass.
 */
@Serializable
@SerialName("purchase")
internal data class PurchaseEvent(
    override val eventId: String,
    override val appId: String,
    override val eventTime: Long,
    override val userId: String,

    val productId: String,

    val currencyCode: String,

    val totalAmount: Double,

    val status: String,

    val errorCode: String? = null,

    val referenceId: String? = null,

    override val customPayload: Map<String, JsonElement>? = null,
    override val environmentAttributes: EnvironmentAttributes? = null
) : CoreEvent() {

    /**
     * Forces eventType into the output even when the format omits default values.
     */
    @EncodeDefault
    override val eventType: String = "purchase"
}
