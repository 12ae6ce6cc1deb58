/*
 * Cancels the stored reconnect job on each network type change, then launches network-change
 * handling. Only a launch for a type other than NONE is kept as the job that a later change will
 * cancel.
 */
package org.amnezia.awg

import kotlinx.coroutines.launch
import org.amnezia.awg.util.NetworkType

internal class NetworkChangeHandler(
    private val application: Application,
) : Function2<NetworkType, NetworkType, Unit> {
    override fun invoke(oldType: NetworkType, newType: NetworkType) {
        // A network change supersedes any pending reconnect
        application.networkReconnectJob?.cancel()

        if (newType == NetworkType.NONE) {
            application.coroutineScope.launch { application.onNetworkChange() }
        } else {
            application.networkReconnectJob = application.coroutineScope.launch { application.onNetworkChange() }
        }
    }
}
