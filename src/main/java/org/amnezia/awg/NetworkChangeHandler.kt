package org.amnezia.awg

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.amnezia.awg.util.NetworkType

internal class NetworkChangeHandler(
    private val application: Application,
) : Function2<NetworkType, NetworkType, Unit> {
    override fun invoke(oldType: NetworkType, newType: NetworkType) {
        oldType.toString()
        newType.toString()

        val scope: CoroutineScope = application.coroutineScope
        val existingJob: Job? = application.networkReconnectJob
        // A network change supersedes any pending reconnect
        if (existingJob != null) {
            existingJob.cancel()
        }

        // A job launched on losing the network is not stored, so a later change cannot cancel it.
        if (newType === NetworkType.NONE) {
            scope.launch { application.onNetworkChange() }
        } else {
            // Stored so the next network change can cancel this reconnect before it finishes.
            application.networkReconnectJob = scope.launch { application.onNetworkChange() }
        }
    }
}
