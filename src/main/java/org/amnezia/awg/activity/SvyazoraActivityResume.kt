/*
 * Coroutine helpers that run from the activity. They finish the VPN permission request after short
 * delays, report an idle first open, and run a polling loop. Every 750 ms the loop works out
 * whether the tunnel is connected, finds drops that the app did not cause, renders the tunnel
 * state and refreshes the trial status every 30 s. The loop's transitions depend on the activity
 * fields tunnelStateObserved and lastObservedConnected, which carry state between iterations.
 * observeLifecycleThenMonitor keeps the loop running only while the activity is STARTED.
 */
package org.amnezia.awg.activity

import android.content.Context
import android.os.SystemClock
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import java.util.UUID
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.amnezia.awg.backend.Tunnel
import org.amnezia.awg.model.ObservableTunnel
import org.amnezia.awg.svyazora.MobileDiagnosticStage
import org.amnezia.awg.svyazora.MobileErrorCode
import org.amnezia.awg.svyazora.MobileEvent

internal suspend fun SvyazoraActivity.completeVpnPermissionAfterDelay() {
    delay(700)
    // If the activity is below RESUMED after 700 ms, the request is left incomplete.
    if (lifecycle.currentState >= Lifecycle.State.RESUMED) completeVpnPermissionRequest()
}
internal suspend fun SvyazoraActivity.monitorTunnelState() {
    while (true) {
        val tunnel = currentTunnel
        // A null tunnel counts as not connected, and an UP tunnel still needs server verification
        // to count.
        val connected = tunnel?.state == Tunnel.State.UP &&
            tunnel.connectionStatus == ObservableTunnel.ConnectionStatus.CONNECTED &&
            serverVerifiedConnection
        // A disconnect is a transition from connected to not connected, and it is never reported
        // on the first iteration.
        val disconnected = tunnelStateObserved &&
            lastObservedConnected &&
            !connected
        // Consume the flag set when the app itself brought the tunnel down
        val appControlledDown = disconnected &&
            tunnel != null &&
            synchronized(tunnel) {
                // The flag is read and reset under the tunnel's lock so each app-initiated
                // shutdown is consumed once. Because of short-circuiting, this only happens when
                // disconnected is true.
                val pending = tunnel.appControlledDownPending
                tunnel.appControlledDownPending = false
                pending
            }
        val reconnectStartedAt = getSharedPreferences("svyazora_connection_metrics", Context.MODE_PRIVATE)
            .getLong("network_reconnect_started_at", 0L)
        // Drops are muted for 120 s after a network reconnect starts. A timestamp 60,000 ms old is
        // active, while 0 or a future timestamp is not.
        val networkReconnectRecoveryActive = reconnectStartedAt > 0L &&
            System.currentTimeMillis() - reconnectStartedAt in 0L..120_000L
        val droppedAfterVerifiedConnection = tunnelStateObserved &&
            lastObservedConnected &&
            !connected &&
            !appControlledDown &&
            !operationInProgress &&
            !networkReconnectRecoveryActive
        if (droppedAfterVerifiedConnection) {
            analytics.track(
                event = MobileEvent.CONNECTION_DROPPED,
                locationCode = selected?.code,
                errorCode = MobileErrorCode.TUNNEL_DROPPED,
                stage = MobileDiagnosticStage.NETWORK_CHANGE,
                durationMs = connectionSessionDurationMs(),
                diagnosticId = UUID.randomUUID().toString(),
            )
        }
        // This also clears sessions ended by the app, and it runs after the drop event has read
        // the session duration.
        if (disconnected) clearConnectionSession()
        tunnelStateObserved = true
        lastObservedConnected = connected
        if (!operationInProgress) renderTunnelSnapshot(currentTunnel)
        val now = SystemClock.elapsedRealtime()
        // elapsedRealtime is monotonic. The refresh is launched separately so the poll interval
        // does not wait for it.
        if (now - lastTrialRefreshElapsed >= 30_000L) {
            lastTrialRefreshElapsed = now
            lifecycleScope.launch {
                refreshTrialStatus(showErrors = false)
            }
        }
        delay(750)
    }
}
internal suspend fun SvyazoraActivity.observeLifecycleThenMonitor() {
    if (lifecycle.currentState != Lifecycle.State.DESTROYED) {
        // The loop never returns on its own, so repeatOnLifecycle cancels it on stop and restarts
        // it on start.
        repeatOnLifecycle(Lifecycle.State.STARTED) { monitorTunnelState() }
    }
}
internal suspend fun SvyazoraActivity.completeVpnPermissionAfterShortDelay() {
    delay(150)
    // This variant does not check the lifecycle state.
    completeVpnPermissionRequest()
}
internal suspend fun SvyazoraActivity.reportFirstOpenIdle() {
    delay(10_000L)
    if (firstOpenWaitingForAction && lifecycle.currentState >= Lifecycle.State.RESUMED) {
        // Stages are checked in order. Unloaded trial status gives ACCESS_STATUS, a missing
        // selection gives LOCATION_LOAD, and otherwise MAIN_UI.
        val stage = if (!trialStatusLoaded) MobileDiagnosticStage.ACCESS_STATUS else if (selected == null) MobileDiagnosticStage.LOCATION_LOAD else MobileDiagnosticStage.MAIN_UI
        analytics.track(MobileEvent.FIRST_OPEN_IDLE_10S, selected?.code, stage = stage, durationMs = 10_000L, diagnosticId = UUID.randomUUID().toString())
        firstOpenWaitingForAction = false
    }
}
internal suspend fun SvyazoraActivity.waitForVpnPermission() {
    delay(12_000L)
    // The request completes at most once, when the activity is RESUMED. If the flow finishes
    // first, the loop exits without completing it.
    while (vpnPermissionFlow.inFlight) {
        if (lifecycle.currentState >= Lifecycle.State.RESUMED) {
            completeVpnPermissionRequest()
            return
        }
        delay(500)
    }
}
