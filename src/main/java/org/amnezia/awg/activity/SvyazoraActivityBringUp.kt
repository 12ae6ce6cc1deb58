/*
 * Starts a tunnel and checks the result in three stages: setting it UP, waiting up to 20 seconds
 * for the UP state, and a health check through the application's coordinator. When any stage
 * fails, the stealth fallback is tried first with that stage's error code. Only when
 * tryStealthFallback returns false are operationInProgress cleared and showFailure called. On
 * success, the attempt's diagnostic id and start time are reset.
 */
package org.amnezia.awg.activity

import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import org.amnezia.awg.Application
import org.amnezia.awg.backend.BackendException
import org.amnezia.awg.backend.BackendException.Reason
import org.amnezia.awg.backend.Tunnel
import org.amnezia.awg.model.ObservableTunnel
import org.amnezia.awg.svyazora.MobileConnectionException
import org.amnezia.awg.svyazora.MobileDiagnosticStage
import org.amnezia.awg.svyazora.MobileErrorCode

// Brings the tunnel up, waits for the handshake and verifies the connection; on failure tries the stealth fallback
internal suspend fun SvyazoraActivity.bringUp(tunnel: ObservableTunnel, stealthAttempt: Boolean) {
    val result = runCatching { tunnel.setStateAsync(Tunnel.State.UP) }
    if (result.isFailure) {
        // This is a var because a backend reason found below may replace it. The fallback always
        // receives TUNNEL_FAILED, because it runs before the cause chain is inspected.
        var code = MobileErrorCode.TUNNEL_FAILED
        if (!tryStealthFallback(tunnel, stealthAttempt, code)) {
            operationInProgress = false
            val exception = result.exceptionOrNull()
            var currentException = exception
            var foundBackendException = false
            // Look for a backend error at most eight causes deep
            for (i in 0 until 8) {
                if (currentException is BackendException) {
                    foundBackendException = true
                    when (currentException.reason) {
                        Reason.VPN_NOT_AUTHORIZED -> code = MobileErrorCode.VPN_NOT_AUTHORIZED
                        Reason.UNABLE_TO_START_VPN -> code = MobileErrorCode.VPN_SERVICE_START_FAILED
                        Reason.TUN_CREATION_ERROR -> code = MobileErrorCode.TUN_CREATION_FAILED
                        Reason.GO_ACTIVATION_ERROR -> code = MobileErrorCode.GO_ACTIVATION_FAILED
                        Reason.DNS_RESOLUTION_FAILURE -> code = MobileErrorCode.DNS_RESOLUTION_FAILED
                        // The two config reasons share one code; a null reason or any other reason
                        // keeps TUNNEL_FAILED.
                        Reason.CONFIG_ERROR, Reason.TUNNEL_MISSING_CONFIG -> code = MobileErrorCode.INVALID_TUNNEL_CONFIG
                        else -> {}
                    }
                    break
                }
                // Once a cause is null, currentException stays null and the is-check fails, so a
                // short chain just runs out the loop.
                currentException = currentException?.cause
            }
            // Only the top-level exception is tested, and only when no backend error was found in
            // the chain. For example, a SecurityException wrapping a BackendException with
            // VPN_NOT_AUTHORIZED yields VPN_NOT_AUTHORIZED.
            if (!foundBackendException && exception is SecurityException) {
                code = MobileErrorCode.DEVICE_POLICY_BLOCKED
            }
            showFailure(code, MobileDiagnosticStage.TUNNEL_START, exception)
        }
    } else {
        // Comparing with true treats both a timeout, where withTimeoutOrNull returns null, and a
        // false result as not verified.
        val handshakeVerified = withTimeoutOrNull(20000L) { tunnel.waitForState(Tunnel.State.UP) } == true
        if (!handshakeVerified) {
            // The tunnel is set DOWN, ignoring any error, before the fallback or failure path
            // runs.
            runCatching { tunnel.setStateAsync(Tunnel.State.DOWN) }
            if (!tryStealthFallback(tunnel, stealthAttempt, MobileErrorCode.HANDSHAKE_TIMEOUT)) {
                operationInProgress = false
                showFailure(MobileErrorCode.HANDSHAKE_TIMEOUT, MobileDiagnosticStage.HANDSHAKE)
            }
        } else {
            renderCheckingInternet()
            // The !! throws if the application reference has been cleared. await suspends until
            // the health check finishes.
            val healthResult = Application.weakSelf.get()!!.canaryTunnelHealthCoordinator.verify(
                tunnel,
                selected?.code,
                connectDiagnosticId,
                connectAttemptStartedElapsed
            ).await()
            val verifyException = healthResult.exceptionOrNull()
            if (verifyException == null) {
                serverVerifiedConnection = true
                operationInProgress = false
                renderConnected()
                // Deletion runs in its own coroutine, so bringUp finishes without waiting for it.
                lifecycleScope.launch {
                    deleteTunnelTask(false)
                }
                connectDiagnosticId = null
                connectAttemptStartedElapsed = 0L
            } else {
                serverVerifiedConnection = false
                runCatching { tunnel.setStateAsync(Tunnel.State.DOWN) }
                // Any exception other than MobileConnectionException is reported as
                // UNKNOWN_CONNECTION_ERROR.
                val verifyCode = (verifyException as? MobileConnectionException)?.code ?: MobileErrorCode.UNKNOWN_CONNECTION_ERROR
                if (!tryStealthFallback(tunnel, stealthAttempt, verifyCode)) {
                    operationInProgress = false
                    showFailure(verifyCode, MobileDiagnosticStage.TUNNEL_HEALTH, verifyException)
                }
            }
        }
    }
}
