package com.garsavan.internal.backend.model

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject

/**
 * Custom serializer that wraps the events of an [EventsRequest] into
 * `{ "events": [ { ...fields..., ...environment attribute fields... }, ... ] }`.
 *
 * Each event is encoded with its own serializer. The fields of its
 * [EnvironmentAttributes], if any, are merged flat into the same object.
 *
 * This serializer is write-only: deserialization is not supported.
 */
internal object EventsRequestSerializer : KSerializer<EventsRequest> {

    /**
     * Nested values are encoded with this instance, not the encoder's own Json, so null properties
     * are always omitted rather than written as null, whatever the caller's configuration.
     */
    private val json = Json { explicitNulls = false }

    /**
     * The descriptor has no elements; the output shape comes only from serialize.
     */
    override val descriptor: SerialDescriptor =
        buildClassSerialDescriptor("EventsRequest") {}

    /** JSON key of an environment attributes entry that is dropped from each event object. */
    private const val ENV_ATTRS_KEY = "environmentAttributes"

    /**
     * Always throws, so this serializer must never be used to decode a response.
     */
    override fun deserialize(decoder: Decoder): EventsRequest {
        throw UnsupportedOperationException(
            "Deserialization is not supported",
        )
    }

    override fun serialize(encoder: Encoder, value: EventsRequest) {
        // Building a JsonElement tree needs a JsonEncoder; any other format fails here with
        // IllegalStateException.
        val jsonEncoder = encoder as? JsonEncoder
            ?: error("This serializer can be used only with Json")

        // Events keep their list order; an empty list yields {"events":[]}.
        val jsonObject = buildJsonObject {
            put(
                "events",
                JsonArray(
                    value.events.map { event ->
                        val eventJson = when (event) {
                            // Ad interaction events
                            is AdClickedEvent -> json.encodeToJsonElement(AdClickedEvent.serializer(), event)
                            is AdHiddenEvent -> json.encodeToJsonElement(AdHiddenEvent.serializer(), event)
                            is AdShowFailedEvent -> json.encodeToJsonElement(AdShowFailedEvent.serializer(), event)
                            is BidResponseEvent -> json.encodeToJsonElement(BidResponseEvent.serializer(), event)
                            is EstimatedAdRevenueEvent -> json.encodeToJsonElement(EstimatedAdRevenueEvent.serializer(), event)
                            // Generic ad event (sequential call, show failed, click, revenue)
                            is Event -> json.encodeToJsonElement(Event.serializer(), event)
                            // Ad review event
                            is AdReviewCreativeIdGeneratedEvent ->
                                json.encodeToJsonElement(AdReviewCreativeIdGeneratedEvent.serializer(), event)
                            // SDK lifecycle events
                            is SdkInitializeAttemptEvent ->
                                json.encodeToJsonElement(SdkInitializeAttemptEvent.serializer(), event)
                            is SdkInitializeFailedEvent ->
                                json.encodeToJsonElement(SdkInitializeFailedEvent.serializer(), event)
                            is SdkInitializeCompletedEvent ->
                                json.encodeToJsonElement(SdkInitializeCompletedEvent.serializer(), event)
                            is EventEvictionEvent ->
                                json.encodeToJsonElement(EventEvictionEvent.serializer(), event)
                            // Standard events
                            is PurchaseEvent -> json.encodeToJsonElement(PurchaseEvent.serializer(), event)
                            is SessionStartEvent -> json.encodeToJsonElement(SessionStartEvent.serializer(), event)
                            is InstallEvent -> json.encodeToJsonElement(InstallEvent.serializer(), event)
                            is ImpressionEvent -> json.encodeToJsonElement(ImpressionEvent.serializer(), event)
                            is CustomEvent -> json.encodeToJsonElement(CustomEvent.serializer(), event)
                            // State update events
                            is FullStateUpdateEvent ->
                                json.encodeToJsonElement(FullStateUpdateEvent.serializer(), event)
                            is PartialStateUpdateEvent ->
                                json.encodeToJsonElement(PartialStateUpdateEvent.serializer(), event)
                        }
                        // Ad, ad review, SDK lifecycle and eviction events have gaid stripped
                        // from their environment attributes; all other events keep it.
                        val includeGaid = event !is Event &&
                            event !is AdClickedEvent &&
                            event !is AdHiddenEvent &&
                            event !is AdShowFailedEvent &&
                            event !is BidResponseEvent &&
                            event !is EstimatedAdRevenueEvent &&
                            event !is AdReviewCreativeIdGeneratedEvent &&
                            event !is SdkInitializeAttemptEvent &&
                            event !is SdkInitializeFailedEvent &&
                            event !is SdkInitializeCompletedEvent &&
                            event !is EventEvictionEvent
                        // jsonObject throws if an event serializer yields anything but a JSON
                        // object.
                        mergeEnvironmentAttributes(eventJson.jsonObject, event.environmentAttributes, includeGaid)
                    },
                ),
            )
        }

        jsonEncoder.encodeJsonElement(jsonObject)
    }

    /**
     * Merges the fields of [attrs] flat into [eventJson].
     * Any `environmentAttributes` key in [eventJson] is dropped; if [attrs] is null,
     * nothing else is added.
     *
     * When [includeGaid] is `false`, the `gaid` key is stripped from the
     * serialized attributes before merging.
     */
    private fun mergeEnvironmentAttributes(
        eventJson: JsonObject,
        attrs: EnvironmentAttributes?,
        includeGaid: Boolean = true,
    ): JsonObject {
        if (attrs == null) {
            // Copy only when the key must be dropped; otherwise the same instance is returned
            // unchanged.
            return if (eventJson.containsKey(ENV_ATTRS_KEY)) {
                buildJsonObject {
                    eventJson.entries.forEach { (k, v) -> if (k != ENV_ATTRS_KEY) put(k, v) }
                }
            } else {
                eventJson
            }
        }

        val envJson = json.encodeToJsonElement(EnvironmentAttributes.serializer(), attrs)
            .jsonObject.toMutableMap()

        if (!includeGaid) {
            // Removing an absent key is a no-op, so attributes without gaid pass through as is.
            envJson.remove("gaid")
        }

        return buildJsonObject {
            eventJson.forEach { (key, value) ->
                if (key != ENV_ATTRS_KEY) put(key, value)
            }
            // Attribute fields are put after event fields, so on a key clash the attribute value
            // replaces the event's own. Example: event {"a":1,"environmentAttributes":{...}} with
            // attributes {"a":2,"gaid":"g"} and includeGaid false gives {"a":2}.
            envJson.forEach { (key, value) -> put(key, value) }
        }
    }

}
