// Stand-in for AppLovin MAX's AppLovinEventService: records the events it is asked to track.
package com.applovin.sdk

import java.util.concurrent.CopyOnWriteArrayList

class AppLovinEventService internal constructor() {

    private val events = CopyOnWriteArrayList<Pair<String, Map<String, String>>>()

    /** Read back by tests: (event name, parameters) in the order tracked. */
    val trackedEvents: List<Pair<String, Map<String, String>>> get() = events

    fun trackEvent(eventName: String, parameters: Map<String, String>) {
        // The event is only kept in memory here, while MAX sends tracked events to its servers.
        events.add(eventName to parameters.toMap())
    }
}
