/*
 * Tracks the system's default network and calls onChange with the previous and new NetworkType
 * whenever the network or its type differs from the last seen. start() seeds that state from the
 * active network before registering, so a first callback repeating the same network and type
 * reports nothing. The three callbacks all lead into the synchronized update(), which alone
 * changes the shared state afterwards.
 */
package org.amnezia.awg.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities

// Follows the default network and reports each change as (old type, new type)
class NetworkMonitor(
    context: Context,
    private val onChange: (NetworkType, NetworkType) -> Unit,
) : ConnectivityManager.NetworkCallback() {
    private val connectivityManager = context.getSystemService(ConnectivityManager::class.java)
    /**
     * The network last reported as default, compared by identity against each callback's network.
     */
    private var network: Network? = null
    private var type = NetworkType.NONE

    fun start() {
        network = connectivityManager.activeNetwork
        type = typeOf(network?.let { connectivityManager.getNetworkCapabilities(it) })
        connectivityManager.registerDefaultNetworkCallback(this)
    }

    override fun onAvailable(network: Network) {
        update(network, typeOf(connectivityManager.getNetworkCapabilities(network)))
    }

    override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
        update(network, typeOf(capabilities))
    }

    override fun onLost(network: Network) {
        // Only losing the tracked network resets to NONE. Losing another network, such as one
        // already replaced, is ignored.
        if (network == this.network) update(null, NetworkType.NONE)
    }

    @Synchronized
    private fun update(newNetwork: Network?, newType: NetworkType) {
        // A new network of the same type still reports. For example, moving between two Wi-Fi
        // networks gives (WIFI, WIFI).
        if (newNetwork == network && newType == type) return
        val oldType = type
        network = newNetwork
        type = newType
        // onChange runs while the lock is held, on the thread that delivered the callback.
        onChange(oldType, newType)
    }

    /**
     * Transports are checked in this order, so a network with both Wi-Fi and cellular counts as
     * WIFI.
     */
    private fun typeOf(capabilities: NetworkCapabilities?) = when {
        capabilities == null -> NetworkType.NONE
        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> NetworkType.WIFI
        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> NetworkType.CELLULAR
        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> NetworkType.ETHERNET
        else -> NetworkType.OTHER
    }
}
