/*
 * Holds a tunnel's state in a `StateFlow`, so coroutines can read it or suspend until it changes.
 * The backend reports changes through `onStateChange`, while requests to change state go through
 * `TunnelManager`. The config is read from the store on first request and cached.
 */
package org.amnezia.awg.model

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import org.amnezia.awg.backend.Tunnel
import org.amnezia.awg.config.Config

class ObservableTunnel internal constructor(
    private val manager: TunnelManager,
    override val name: String,
    private var config: Config?,
    state: Tunnel.State,
) : Tunnel {
    private val stateFlow = MutableStateFlow(state)
    val state: Tunnel.State get() = stateFlow.value

    // Follows the state (CONNECTED while UP) until onConnectionStatusChanged sets it.
    var connectionStatus = statusOf(state)
        private set

    // Set when the app itself takes an UP tunnel down, so the drop is not reported.
    var appControlledDownPending = false

    override fun onStateChange(newState: Tunnel.State) {
        onStateChanged(newState)
    }

    fun onStateChanged(state: Tunnel.State): Tunnel.State {
        // Every state change resets the status from the state, replacing a `RECONNECTING` set
        // earlier.
        connectionStatus = statusOf(state)
        stateFlow.value = state
        return state
    }

    fun onConnectionStatusChanged(status: ConnectionStatus) {
        connectionStatus = status
    }

    suspend fun setStateAsync(state: Tunnel.State): Tunnel.State =
        if (state != this.state) manager.setTunnelState(this, state) else this.state

    suspend fun waitForState(state: Tunnel.State): Boolean {
        // Returns at once if the state already matches. Otherwise it suspends until
        // `onStateChanged` sets it, so false is never returned.
        stateFlow.first { it == state }
        return true
    }

    suspend fun getConfigAsync(): Config =
        config ?: withContext(Dispatchers.IO) { manager.configStore.load(name) }.also { config = it }

    suspend fun deleteAsync() = manager.delete(this)

    private fun statusOf(state: Tunnel.State) =
        if (state == Tunnel.State.UP) ConnectionStatus.CONNECTED else ConnectionStatus.DISCONNECTED

    enum class ConnectionStatus {
        CONNECTED,
        RECONNECTING,
        DISCONNECTED,
    }
}
