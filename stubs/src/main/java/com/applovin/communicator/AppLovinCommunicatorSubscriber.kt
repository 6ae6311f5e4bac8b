// Stand-in for AppLovin MAX's AppLovinCommunicatorSubscriber: what a communicator subscriber implements.
package com.applovin.communicator

interface AppLovinCommunicatorSubscriber {
    fun getCommunicatorId(): String

    fun onMessageReceived(message: AppLovinCommunicatorMessage)
}
