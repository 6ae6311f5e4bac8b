// Stand-in for AppLovin MAX's AppLovinCommunicatorMessage: a message published on a communicator topic.
package com.applovin.communicator

import android.os.Bundle

class AppLovinCommunicatorMessage(val messageData: Bundle, val topic: String)
