/*
 * Keeps a shared set of networks that have validated internet access in step with connectivity
 * callbacks, and passes that set to the session after every change.
 */
package com.gardero.android

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities

/** Tracks which networks have validated internet access and reports each change to the session. */
internal class WatchNetworkCallback(
    private val available: MutableSet<Network>,
    private val session: TradingSession,
) : ConnectivityManager.NetworkCallback() {
    override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
        // A network gains or loses the validated flag over time, so each capability report either
        // adds or removes it.
        synchronized(available) {
            if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                available.add(network)
            } else {
                available.remove(network)
            }
        }
        session.watchNetworkChanged(available)
    }

    /**
     * A lost network always leaves the set, whatever its last capabilities were.
     */
    override fun onLost(network: Network) {
        synchronized(available) { available.remove(network) }
        session.watchNetworkChanged(available)
    }
}
