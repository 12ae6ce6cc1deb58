package org.amnezia.awg.svyazora

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import org.amnezia.awg.model.ObservableTunnel

// Runs tunnel health checks in the app's scope; a check already in flight for a tunnel is shared.
class CanaryTunnelHealthCoordinator(private val context: Context, private val scope: CoroutineScope) {
    private val inFlight = HashMap<String, Deferred<Result<CanaryTunnelHealth>>>()

    @Synchronized
    fun verify(
        tunnel: ObservableTunnel,
        locationCode: String?,
        diagnosticId: String?,
        startedElapsedRealtime: Long,
    ): Deferred<Result<CanaryTunnelHealth>> {
        inFlight[tunnel.name]?.takeIf { it.isActive }?.let { return it }
        return scope.async {
            verifyCanaryTunnelHealth(context, locationCode, diagnosticId, startedElapsedRealtime, tunnel)
        }.also { inFlight[tunnel.name] = it }
    }
}
