/*
 * Confirms a tunnel by asking the mobile API to complete a canary health check, and reports each
 * stage to analytics. It tracks a start event first. On success it logs the handshake, health
 * success, an optional trial activation and a connect success with elapsed time. On failure it
 * logs an error code and tries to bring the tunnel down. The API call's Result is returned as is,
 * so the caller gets the same health value or exception.
 */
package org.amnezia.awg.svyazora

import android.content.Context
import android.os.SystemClock

import org.amnezia.awg.backend.Tunnel
import org.amnezia.awg.model.ObservableTunnel

suspend fun verifyCanaryTunnelHealth(
    appContext: Context,
    locationCode: String?,
    diagnosticId: String?,
    startedElapsedRealtime: Long,
    tunnel: ObservableTunnel,
): Result<CanaryTunnelHealth> {
    val analytics = MobileAnalyticsClient(appContext)
    analytics.track(
        event = MobileEvent.TUNNEL_HEALTH_STARTED,
        locationCode = locationCode,
        diagnosticId = diagnosticId,
        stage = MobileDiagnosticStage.TUNNEL_HEALTH,
    )
    // runCatching turns any throw, cancellation included, into a failed Result. A throw from
    // setStateAsync in the failure branch is swallowed, so the original error still returns. Its
    // code is UNKNOWN_CONNECTION_ERROR unless it is a MobileConnectionException.
    return runCatching { MobileApiClient(appContext).completeCanaryTunnelHealth() }
        .onSuccess { health ->
            analytics.track(
                event = MobileEvent.HANDSHAKE_VERIFIED,
                locationCode = locationCode,
                diagnosticId = diagnosticId,
                stage = MobileDiagnosticStage.HANDSHAKE,
            )
            analytics.track(
                event = MobileEvent.TUNNEL_HEALTH_SUCCESS,
                locationCode = locationCode,
                diagnosticId = diagnosticId,
                stage = MobileDiagnosticStage.TUNNEL_HEALTH,
            )
            if (health.trialActivated) {
                analytics.track(
                    event = MobileEvent.TRIAL_ACTIVATED,
                    locationCode = locationCode,
                    diagnosticId = diagnosticId,
                    stage = MobileDiagnosticStage.TUNNEL_HEALTH,
                )
            }
            analytics.track(
                event = MobileEvent.CONNECT_SUCCESS,
                locationCode = locationCode,
                diagnosticId = diagnosticId,
                stage = MobileDiagnosticStage.TUNNEL_HEALTH,
                // Elapsed time since the connect started, clamped to at most one day
                durationMs = if (startedElapsedRealtime > 0L) {
                    (SystemClock.elapsedRealtime() - startedElapsedRealtime).coerceIn(0L, 86_400_000L)
                } else {
                    // A start time of zero or less means none was recorded, so no duration is
                    // sent. Otherwise, for example, a start of 5000 and now 8200 gives 3200 ms,
                    // and a negative gap becomes 0.
                    null
                },
            )
        }
        .onFailure { error ->
            analytics.track(
                event = MobileEvent.TUNNEL_HEALTH_FAILED,
                locationCode = locationCode,
                diagnosticId = diagnosticId,
                stage = MobileDiagnosticStage.TUNNEL_HEALTH,
                errorCode = (error as? MobileConnectionException)?.code
                    ?: MobileErrorCode.UNKNOWN_CONNECTION_ERROR,
                cause = error,
            )
            // Bring the tunnel down when the health check fails
            runCatching { tunnel.setStateAsync(Tunnel.State.DOWN) }
        }
}
