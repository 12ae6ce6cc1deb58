/*
 * Creates tunnels and changes their run state for a TunnelManager, whose context, tunnel map,
 * config store and last-used setting it reads and updates. create checks the name, stores the
 * config on the IO dispatcher and adds a DOWN tunnel to the shared map. applyState asks the
 * backend for the new state, records it on the tunnel, then saves the names of every UP tunnel to
 * preferences. reportCanary sends a problem report and returns the outcome as a Result.
 */
package org.amnezia.awg.model

import android.widget.EditText
import androidx.datastore.preferences.core.edit
import com.svyazora.vpn.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.amnezia.awg.Application
import org.amnezia.awg.activity.SvyazoraActivity
import org.amnezia.awg.backend.Tunnel
import org.amnezia.awg.backend.Tunnel.State
import org.amnezia.awg.config.Config
import org.amnezia.awg.svyazora.MobileApiClient

class TunnelManagerCreate(private val manager: TunnelManager) {
    @Throws(IllegalArgumentException::class)
    suspend fun create(name: String, config: Config?): ObservableTunnel {
        val context = manager.context
        if (!Tunnel.NAME_PATTERN.matcher(name).matches())
            throw IllegalArgumentException(context.getString(R.string.tunnel_error_invalid_name))
        // A non-negative index is taken to mean a tunnel with this name is already in the map.
        if (manager.tunnelMap.indexOfKey(name) >= 0)
            throw IllegalArgumentException(context.getString(R.string.tunnel_error_already_exists, name))
        val tunnel = ObservableTunnel(manager, name, withContext(Dispatchers.IO) { manager.configStore.create(name, config) }, Tunnel.State.DOWN)
        manager.tunnelMap.add(tunnel)
        return tunnel
    }

    suspend fun setStateOf(tunnel: ObservableTunnel, state: State): State {
        return Application.getBackend().setState(state, tunnel, tunnel.getConfigAsync())
    }

    suspend fun applyState(tunnel: ObservableTunnel, state: State): State {
        var goalState = tunnel.state
        // Only a tunnel currently UP that is asked to go DOWN or TOGGLE gets the flag, set under
        // the tunnel's lock before the backend call.
        if (goalState == State.UP && (state == State.DOWN || state == State.TOGGLE)) {
            synchronized(tunnel) { tunnel.appControlledDownPending = true }
        }
        // A failure is rethrown only after the tunnel state and the saved running set are updated
        var throwable: Throwable? = null
        try {
            goalState = withContext(Dispatchers.IO) { setStateOf(tunnel, state) }
            if (goalState == State.UP)
                manager.setLastUsedTunnel(tunnel)
        } catch (e: Throwable) {
            throwable = e
        }

        // If the backend call threw, goalState still holds the tunnel's prior state, so the tunnel
        // is told it stayed where it was.
        tunnel.onStateChanged(goalState)

        // Built from every tunnel in the map, so the saved set replaces the previous one as a
        // whole.
        val set = mutableSetOf<String>()
        for (managed in manager.tunnelMap) {
            if (managed.state == State.UP) {
                set.add(managed.name)
            }
        }
        Application.getPreferencesDataStore().edit {
            it[RUNNING_TUNNELS] = set.toSet()
        }

        if (throwable != null)
            throw throwable
        return goalState
    }

    suspend fun reportCanary(activity: SvyazoraActivity, name: String, server: String, extra: EditText): Result<String> {
        // Any exception from the report becomes a failed Result instead of propagating to the
        // caller.
        return runCatching {
            MobileApiClient(activity).reportCanaryProblem(name, server, extra.text?.toString(), activity.lastConnectionError)
        }
    }
}
