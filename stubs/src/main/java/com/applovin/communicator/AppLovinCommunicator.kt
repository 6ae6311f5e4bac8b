// Stand-in for AppLovin MAX's AppLovinCommunicator: one shared instance that keeps its subscribers by topic.
package com.applovin.communicator

import android.content.Context
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class AppLovinCommunicator private constructor() {

    private val subscribers = ConcurrentHashMap<String, CopyOnWriteArrayList<AppLovinCommunicatorSubscriber>>()

    /** Read back by tests: the subscribers of [topic]. */
    fun subscribersOf(topic: String): List<AppLovinCommunicatorSubscriber> = subscribers[topic].orEmpty()

    /**
     * Only stores the subscriber; unlike AppLovin MAX, nothing here ever delivers messages to it.
     */
    fun subscribe(subscriber: AppLovinCommunicatorSubscriber, topic: String) {
        subscribers.getOrPut(topic) { CopyOnWriteArrayList() }.addIfAbsent(subscriber)
    }

    companion object {
        private val instance = AppLovinCommunicator()

        @JvmStatic
        fun getInstance(): AppLovinCommunicator = instance

        @JvmStatic
        fun getInstance(context: Context): AppLovinCommunicator = instance
    }
}
