/*
 * Returns a tunnel named "Svyazora" for the given location, reusing an existing one unless the
 * server's connect status shows the device is missing or its connection is NOT_REQUESTED, REVOKED
 * or ERROR. In that case the old tunnel and the local device state are removed before a new device
 * is provisioned. Provisioning, config building and the status fetch run on Dispatchers.IO. Config
 * and tunnel-creation failures are rethrown as MobileConnectionException tagged with a stage. The
 * device is marked installed and analytics are sent only after the tunnel is created.
 */
package org.amnezia.awg.activity

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.amnezia.awg.Application
import org.amnezia.awg.model.ObservableTunnel
import org.amnezia.awg.svyazora.MobileConnectionException
import org.amnezia.awg.svyazora.MobileDiagnosticStage
import org.amnezia.awg.svyazora.MobileErrorCode
import org.amnezia.awg.svyazora.MobileEvent
import org.amnezia.awg.svyazora.MobileLocation
import org.amnezia.awg.svyazora.MobileApiClient

internal suspend fun SvyazoraActivity.provisionSvyazoraTunnel(
    location: MobileLocation,
): ObservableTunnel {
    val client = MobileApiClient(this)
    val manager = Application.getTunnelManager()
    val existing = manager.tunnels.await().get("Svyazora")
    if (existing != null) {
        // A null status skips the reset below, because the condition needs a non-null status, so
        // the existing tunnel is returned.
        val remoteStatus = withContext(Dispatchers.IO) { fetchRemoteConnectStatus(client) }
        // Reuse the existing tunnel unless the server reports the device as missing or unusable
        if (remoteStatus != null && (remoteStatus.deviceId == null ||
                remoteStatus.connection in setOf("NOT_REQUESTED", "REVOKED", "ERROR"))
        ) {
            existing.deleteAsync()
            client.clearLocalDeviceState()
            // Clearing currentTunnel stops other code in the activity from holding on to the
            // deleted tunnel.
            currentTunnel = null
        } else {
            return existing
        }
    }
    // Exceptions from provisionDevice are not wrapped and propagate unchanged.
    val provisioned = withContext(Dispatchers.IO) { provisionDevice(client, location) }
    // Any parse failure becomes INVALID_TUNNEL_CONFIG at CONFIG_PARSE, so callers handle a single
    // exception type with a diagnostic stage.
    val config = try {
        withContext(Dispatchers.IO) { provisioned.buildTunnelConfig(packageName) }
    } catch (source: Throwable) {
        throw MobileConnectionException(
            MobileErrorCode.INVALID_TUNNEL_CONFIG,
            source,
            MobileDiagnosticStage.CONFIG_PARSE,
        )
    }
    val tunnel = try {
        manager.create("Svyazora", config)
    } catch (source: Throwable) {
        throw MobileConnectionException(
            MobileErrorCode.PROFILE_PROVISION_FAILED,
            source,
            MobileDiagnosticStage.PROFILE_CREATE,
        )
    }
    // This runs only after create succeeded, so a failed create never marks the device installed.
    client.markInstalled(provisioned.deviceId)
    analytics.track(
        event = MobileEvent.PROFILE_PROVISIONED,
        locationCode = location.code,
        diagnosticId = connectDiagnosticId,
        stage = MobileDiagnosticStage.PROFILE_CREATE,
    )
    return tunnel
}
