/*
 * Keeps one online flag in a StateFlow, seeded from the active network and then driven by
 * default-network callbacks. setOnline is the only writer, and it runs the connected listeners
 * only when the flag flips from false to true. Callers either poll isOnline, suspend in
 * awaitConnected, or register a listener.
 */
package com.garsavan.internal.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.getAndUpdate
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Tracks whether the device's default network has internet, through ConnectivityManager's
 * default-network callback (needs ACCESS_NETWORK_STATE). The state is seeded from the active
 * network when the monitor is created.
 */
internal class ConnectivityMonitor(context: Context) {

    private val connectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /**
     * Declared after connectivityManager because properties initialize in declaration order and
     * hasInternet reads it; if the two were swapped, the seed call would find it still null.
     */
    private val online = MutableStateFlow(hasInternet(connectivityManager.activeNetwork))

    // Thread-safe: listeners may be added from any thread while the callback thread iterates.
    private val onConnectedListeners = CopyOnWriteArrayList<() -> Unit>()

    // The current default network; a loss of any other network does not mean offline.
    @Volatile
    private var defaultNetwork: Network? = null

    /**
     * This must exist before the init block registers it, and declaration order guarantees that.
     */
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            defaultNetwork = network
            setOnline(true)
        }

        // Reports online only when the capabilities include INTERNET, so a network that stays
        // connected but loses internet turns the flag false.
        override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
            defaultNetwork = network
            setOnline(networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET))
        }

        override fun onLost(network: Network) {
            if (network == defaultNetwork) {
                defaultNetwork = null
                setOnline(false)
            }
        }
    }

    init {
        connectivityManager.registerDefaultNetworkCallback(networkCallback)
    }

    /** True while the default network has internet. */
    fun isOnline(): Boolean = online.value

    /**
     * Adds a listener called on each offline→online transition, on the ConnectivityManager
     * callback thread.
     */
    fun addOnConnectedListener(listener: () -> Unit) {
        onConnectedListeners.add(listener)
    }

    /** Returns at once when online; otherwise suspends, cancellably, until connected. */
    suspend fun awaitConnected() {
        online.first { it }
    }

    private fun setOnline(value: Boolean) {
        // getAndUpdate swaps the value atomically. When onAvailable and onCapabilitiesChanged both
        // report true, only the first sees false, so the listeners fire once.
        val wasOnline = online.getAndUpdate { value }
        if (!wasOnline && value) {
            onConnectedListeners.forEach { it() }
        }
    }

    private fun hasInternet(network: Network?): Boolean =
        network != null &&
            connectivityManager.getNetworkCapabilities(network)
                ?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
}
