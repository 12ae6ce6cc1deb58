/*
 * Keeps the list of tunnels and hands out its loaded list through `tunnels`, which completes only
 * when `onTunnelsLoaded` runs. Creating tunnels and changing their state go through
 * `TunnelManagerCreate`. `delete` brings a tunnel down, removes its file, then removes it from the
 * list.
 */
package org.amnezia.awg.model

import android.content.Context
import androidx.datastore.preferences.core.stringSetPreferencesKey
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import org.amnezia.awg.backend.Tunnel
import org.amnezia.awg.config.Config

// The names of the tunnels that were UP, saved after every state change
val RUNNING_TUNNELS = stringSetPreferencesKey("enabled_configs")

// The tunnels, looked up by name
class TunnelList : ArrayList<ObservableTunnel>() {
    // Returns the first tunnel with that name, or null.
    operator fun get(name: String): ObservableTunnel? = firstOrNull { it.name == name }

    // Returns -1 when no tunnel has that name.
    fun indexOfKey(name: String): Int = indexOfFirst { it.name == name }
}

class TunnelManager(val context: Context, val configStore: FileConfigStore) {
    val tunnelMap = TunnelList()
    /**
     * Anyone awaiting `tunnels` suspends until `onTunnelsLoaded` completes this with `tunnelMap`.
     */
    private val loadedTunnels = CompletableDeferred<TunnelList>()
    val tunnels: Deferred<TunnelList> get() = loadedTunnels
    private val creator = TunnelManagerCreate(this)
    var lastUsedTunnel: ObservableTunnel? = null
        private set

    // Loads the stored tunnels; those the backend reports running come back UP.
    fun onTunnelsLoaded(running: Set<String>) {
        for (name in configStore.enumerate()) {
            // Tunnels named in `running` start as UP and the rest as DOWN, without contacting the
            // backend.
            tunnelMap.add(ObservableTunnel(this, name, null, if (name in running) Tunnel.State.UP else Tunnel.State.DOWN))
        }
        loadedTunnels.complete(tunnelMap)
    }

    suspend fun create(name: String, config: Config?): ObservableTunnel = creator.create(name, config)

    suspend fun setTunnelState(tunnel: ObservableTunnel, state: Tunnel.State): Tunnel.State =
        creator.applyState(tunnel, state)

    fun setLastUsedTunnel(tunnel: ObservableTunnel) {
        lastUsedTunnel = tunnel
    }

    suspend fun delete(tunnel: ObservableTunnel) {
        // Brings the tunnel down first. If deleting the file then throws, the tunnel stays in the
        // list.
        if (tunnel.state != Tunnel.State.DOWN) setTunnelState(tunnel, Tunnel.State.DOWN)
        configStore.delete(tunnel.name)
        tunnelMap.remove(tunnel)
        if (lastUsedTunnel == tunnel) lastUsedTunnel = null
    }
}
