package org.amnezia.awg

import android.content.Context
import android.os.SystemClock
import android.util.Log

import java.util.UUID

import kotlin.coroutines.cancellation.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

import org.amnezia.awg.backend.Tunnel
import org.amnezia.awg.model.ObservableTunnel.ConnectionStatus
import org.amnezia.awg.svyazora.ConnectionRecoveryPolicy
import org.amnezia.awg.svyazora.MobileAnalyticsClient
import org.amnezia.awg.svyazora.MobileConnectionException
import org.amnezia.awg.svyazora.MobileDiagnosticStage
import org.amnezia.awg.svyazora.MobileErrorCode
import org.amnezia.awg.svyazora.MobileEvent

suspend fun Application.onNetworkChange() {
    withContext(Dispatchers.IO) {
        delay(750)
        val prefs = getSharedPreferences("svyazora_connection_metrics", Context.MODE_PRIVATE)
        try {
            val tunnels = tunnelManager.tunnels.await()

            val runningTunnels = tunnels.filter { it.state == Tunnel.State.UP }
            if (runningTunnels.isEmpty()) {
                return@withContext
            }
            // The write is synchronous so the marker is stored before any restart begins; the
            // finally block removes it on every exit.
            prefs.edit().putLong("network_reconnect_started_at", System.currentTimeMillis()).commit()

            for (tunnel in runningTunnels) {
                // Each tunnel gets its own id, which links its started, failed and success events.
                val tunnelCorrId = UUID.randomUUID().toString()
                // elapsedRealtime is monotonic, so wall-clock changes during the retries do not
                // skew the duration.
                val tunnelStartedAt = SystemClock.elapsedRealtime()
                MobileAnalyticsClient(this@onNetworkChange).track(
                    event = MobileEvent.NETWORK_RECONNECT_STARTED,
                    stage = MobileDiagnosticStage.NETWORK_CHANGE,
                    correlationId = tunnelCorrId,
                )
                tunnel.onConnectionStatusChanged(ConnectionStatus.RECONNECTING)
                var reconnectedAfterRestart = false
                var lastError: Throwable? = null
                repeat(3) { attempt ->
                    if (reconnectedAfterRestart) return@repeat
                    try {
                        tunnel.setStateAsync(Tunnel.State.DOWN)
                        // Backoff grows with each attempt: 500, 1000, then 1500 ms.
                        delay((attempt + 1) * 500L)
                        tunnel.onConnectionStatusChanged(ConnectionStatus.RECONNECTING)
                        tunnel.setStateAsync(Tunnel.State.UP)
                        // Waits until the tunnel reports UP.
                        val reconnectedAfterDown = withTimeoutOrNull(12_000L) {
                            while (tunnel.state != Tunnel.State.UP) {
                                delay(250L)
                            }
                            true
                        } == true
                        // A 12 s timeout (polled every 250 ms) is reported as a handshake timeout,
                        // and verification is skipped.
                        if (!reconnectedAfterDown) {
                            lastError = MobileConnectionException(
                                MobileErrorCode.HANDSHAKE_TIMEOUT,
                                stage = MobileDiagnosticStage.HANDSHAKE,
                            )
                        }
                        var verified = false
                        if (reconnectedAfterDown) {
                            val restartResult = canaryTunnelHealthCoordinator.verify(
                                tunnel,
                                null,
                                tunnelCorrId,
                                tunnelStartedAt,
                            ).await()
                            verified = restartResult.isSuccess
                            // Verification overwrites any earlier error; a successful check leaves
                            // lastError null.
                            lastError = restartResult.exceptionOrNull()
                        }
                        reconnectedAfterRestart = ConnectionRecoveryPolicy.reconnectVerified(
                            reconnectedAfterDown,
                            verified,
                        )
                    } catch (e: CancellationException) {
                        // Cancellation is rethrown so it is not recorded as a failed attempt and
                        // does not start another retry.
                        throw e
                    } catch (e: Exception) {
                        lastError = e
                        debugLog()
                    }
                }
                if (!reconnectedAfterRestart) {
                    // After three failed attempts the tunnel is left down; runCatching keeps a
                    // failure here from skipping the failure event.
                    runCatching { tunnel.setStateAsync(Tunnel.State.DOWN) }
                    MobileAnalyticsClient(this@onNetworkChange).track(
                        event = MobileEvent.NETWORK_RECONNECT_FAILED,
                        errorCode = (lastError as? MobileConnectionException)?.code
                            ?: MobileErrorCode.NETWORK_RECONNECT_FAILED,
                        stage = MobileDiagnosticStage.NETWORK_CHANGE,
                        durationMs = (SystemClock.elapsedRealtime() - tunnelStartedAt)
                            .coerceIn(0L, 86_400_000L),
                        correlationId = tunnelCorrId,
                        throwable = lastError,
                    )
                } else {
                    // The duration is clamped to 0..86,400,000 ms (one day).
                    val durationMs = (SystemClock.elapsedRealtime() - tunnelStartedAt)
                        .coerceIn(0L, 86_400_000L)
                    MobileAnalyticsClient(this@onNetworkChange).track(
                        event = MobileEvent.NETWORK_RECONNECT_SUCCESS,
                        stage = MobileDiagnosticStage.NETWORK_CHANGE,
                        durationMs = durationMs,
                        correlationId = tunnelCorrId,
                    )
                }
            }
        } catch (e: Exception) {
            MobileAnalyticsClient(this@onNetworkChange).track(
                event = MobileEvent.NETWORK_RECONNECT_FAILED,
                errorCode = MobileErrorCode.NETWORK_RECONNECT_FAILED,
                stage = MobileDiagnosticStage.NETWORK_CHANGE,
                correlationId = UUID.randomUUID().toString(),
                throwable = e,
            )
            Log.e("AmneziaWG/Application", MobileErrorCode.NETWORK_RECONNECT_FAILED.toString())
        } finally {
            prefs.edit().remove("network_reconnect_started_at").apply()
        }
    }
}
