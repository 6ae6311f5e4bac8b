/*
 * Serializable request body that wraps a list of events.
 */
package com.garsavan.ads.backend.model

import kotlinx.serialization.Serializable

@Serializable
internal data class EventsRequest(
    val events: List<Event>
) {

    /**
     * Prints each event on its own line, separated by commas, between an indented events bracket
     * pair.
     */
    override fun toString(): String =
        """
        |EventsRequest:
        |  events: [
        |${events.joinToString(",\n") { it.toString() }}
        |  ]
        """.trimMargin()

}
