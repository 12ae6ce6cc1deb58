// Stand-in for the VPN device backend: it keeps each tunnel's state in memory and opens no
// device. Like the real one, it refuses UP while VpnService.prepare() still asks for permission,
// and with a SecurityException while device policy forbids VPN configuration.
package org.amnezia.awg.backend

import android.content.Context
import android.net.VpnService
import android.os.UserManager
import org.amnezia.awg.config.Config

class StandInBackend(private val context: Context) : Backend {
    private val running = LinkedHashSet<String>()

    override val runningTunnelNames: Set<String>
        get() = synchronized(running) { running.toSet() }

    override fun setState(state: Tunnel.State, tunnel: Tunnel, config: Config?): Tunnel.State {
        val up = synchronized(running) { tunnel.name in running }
        val goal = if (state == Tunnel.State.TOGGLE) (if (up) Tunnel.State.DOWN else Tunnel.State.UP) else state
        if (goal == Tunnel.State.UP) {
            if (VpnService.prepare(context) != null) throw BackendException(BackendException.Reason.VPN_NOT_AUTHORIZED)
            if (context.getSystemService(UserManager::class.java).hasUserRestriction(UserManager.DISALLOW_CONFIG_VPN)) {
                throw SecurityException("VPN configuration is blocked by device policy")
            }
            if (config == null) throw BackendException(BackendException.Reason.TUNNEL_MISSING_CONFIG)
            synchronized(running) { running.add(tunnel.name) }
        } else {
            synchronized(running) { running.remove(tunnel.name) }
        }
        tunnel.onStateChange(goal)
        return goal
    }
}
