package com.garsavan.internal.backend.model

import kotlinx.serialization.Serializable

/**
 * Wrapper around a list of events that are being sent to the backend
 */
@Serializable(with = EventsRequestSerializer::class)
internal data class EventsRequest(val events: List<BaseEvent>) {
    /**
     * Each event is printed with its own toString, separated by a comma and a newline.
     */
    override fun toString(): String {
        return """
        |EventsRequest:
        |  events: [
        |${events.joinToString(",\n") { it.toString() }}
        |  ]
        """.trimMargin()
    }
}
