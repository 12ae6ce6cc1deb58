// Stand-in for the tunnel library's Backend interface (the library is not served by any registry).
package org.amnezia.awg.backend

import org.amnezia.awg.config.Config

interface Backend {
    val runningTunnelNames: Set<String>

    @Throws(Exception::class)
    fun setState(state: Tunnel.State, tunnel: Tunnel, config: Config?): Tunnel.State
}
