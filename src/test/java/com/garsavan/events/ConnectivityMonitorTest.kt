/*
 * Checks ConnectivityMonitor against Robolectric's shadow ConnectivityManager: first its starting
 * state from the active network, then its reactions to default-network callbacks. The second test
 * finds the callback the monitor registered and calls it directly to simulate capability changes,
 * loss and a new connection.
 */
package com.garsavan.events

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.garsavan.internal.network.ConnectivityMonitor
import com.garsavan.testing.SdkTestEnv
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The online state the events client and the loaders rely on. */
@RunWith(RobolectricTestRunner::class)
class ConnectivityMonitorTest {

    private val cm get() = SdkTestEnv.context.getSystemService(ConnectivityManager::class.java)!!

    /**
     * A network counts as online only once its capabilities include internet, so caps(false) keeps
     * the monitor offline and caps(true) brings it online.
     */
    private fun caps(internet: Boolean) = ShadowNetworkCapabilities.newInstance().also {
        if (internet) shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    @Test
    fun startsFromTheActiveNetwork() = runBlocking {
        SdkTestEnv.setOnline(true)
        val monitor = ConnectivityMonitor(SdkTestEnv.context)
        assertTrue(monitor.isOnline())
        withTimeout(1_000) { monitor.awaitConnected() }
    }

    @Test
    fun followsTheDefaultNetworkAndCallsListenersOnEachReconnect() = runBlocking {
        SdkTestEnv.setOnline(false)
        val before = shadowOf(cm).networkCallbacks.toSet()
        val monitor = ConnectivityMonitor(SdkTestEnv.context)
        // Taking the set difference isolates the callback this monitor registered, even if other
        // callbacks were registered earlier.
        val callback = (shadowOf(cm).networkCallbacks - before).single()
        var connects = 0
        monitor.addOnConnectedListener { connects++ }
        // Started while offline, so the checks can show that it completes only after the internet
        // capability is reported.
        val connected = async(Dispatchers.Default) { monitor.awaitConnected() }
        val network = cm.activeNetwork!!
        assertFalse(monitor.isOnline())

        callback.onCapabilitiesChanged(network, caps(false))
        assertFalse(monitor.isOnline() || connected.isCompleted)
        callback.onCapabilitiesChanged(network, caps(true))
        withTimeout(5_000) { connected.await() }
        callback.onAvailable(network)
        // Going online and then receiving onAvailable counts as a single connect, not two.
        assertEquals(1, connects)

        // Losing a network that is not the default one changes nothing.
        callback.onLost(ShadowNetwork.newInstance(4242))
        assertTrue(monitor.isOnline())
        // Losing the default network takes the monitor offline, and the following onAvailable
        // counts as a second connect.
        callback.onLost(network)
        assertFalse(monitor.isOnline())
        callback.onAvailable(network)
        assertEquals(2, connects)
    }
}
