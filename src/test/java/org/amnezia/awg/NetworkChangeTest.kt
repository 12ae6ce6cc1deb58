/*
 * Robolectric tests of how a connected tunnel reacts when NetworkMonitor reports a new default
 * network. A change restarts and verifies the tunnel, a refused restart is retried, three failures
 * leave the tunnel down, and a newer change cancels the older run. Each test connects through
 * SvyazoraActivity, then injects a network by giving the shadow ConnectivityManager new
 * capabilities and calling onAvailable on each registered NetworkMonitor. The marker preference is
 * present while a reconnect run is going on.
 */
package org.amnezia.awg

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.View
import com.svyazora.vpn.R
import org.amnezia.awg.activity.SvyazoraActivity
import org.amnezia.awg.backend.Tunnel
import org.amnezia.awg.model.ObservableTunnel
import org.amnezia.awg.util.NetworkMonitor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowVpnService

class NetworkChangeTest : StandInTest() {
    /**
     * Increases with each change, so every injected network is new and NetworkMonitor never
     * discards it as the one already tracked.
     */
    private var networkId = 100
    private val marker get() = app.getSharedPreferences("svyazora_connection_metrics", Context.MODE_PRIVATE).contains("network_reconnect_started_at")

    private fun connectedTunnel(): ObservableTunnel {
        val activity = Robolectric.buildActivity(SvyazoraActivity::class.java).setup().get()
        // Waits for a selected location before clicking, then for the server to confirm the
        // connection, so the network change starts from a verified tunnel.
        idleUntil { activity.selected != null }
        activity.findViewById<View>(R.id.connect_button).performClick()
        idleUntil { activity.serverVerifiedConnection }
        return activity.currentTunnel!!
    }

    private fun changeNetwork(transport: Int = NetworkCapabilities.TRANSPORT_WIFI) {
        val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        val network = ShadowNetwork.newInstance(networkId++)
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addTransportType(transport)
        connectivity.setNetworkCapabilities(network, capabilities)
        // Calls the callback directly, so only NetworkMonitor instances see the change.
        connectivity.networkCallbacks.filterIsInstance<NetworkMonitor>().forEach { it.onAvailable(network) }
    }

    @Test
    fun aNetworkChangeRestartsAndVerifiesTheTunnel() {
        val tunnel = connectedTunnel()
        changeNetwork()
        // Seeing the marker first proves the run started before the next wait checks that it ended
        // and cleared it.
        idleUntil { marker }
        idleUntil { "network_reconnect_success" in events() && !marker }
        assertEquals(Tunnel.State.UP, tunnel.state)
        assertEquals(ObservableTunnel.ConnectionStatus.CONNECTED, tunnel.connectionStatus)
        assertEquals(listOf("network_reconnect_started", "network_reconnect_success"), events().filter { it.startsWith("network_") })
        assertFalse("connection_dropped" in events())
    }

    @Test
    fun aFailedRestartIsRetried() {
        val tunnel = connectedTunnel()
        // A non-null prepare intent makes VpnService.prepare ask for permission, so restarts are
        // refused until it is reset to null.
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.PREPARE"))
        changeNetwork()
        idleFor(1_750) // the first restart (after 750 + 500 ms) is refused
        ShadowVpnService.setPrepareResult(null)
        idleUntil { "network_reconnect_success" in events() }
        assertEquals(Tunnel.State.UP, tunnel.state)
    }

    @Test
    fun threeFailuresLeaveTheTunnelDownWithTheLastErrorsCode() {
        val tunnel = connectedTunnel()
        System.setProperty("svyazora.api.origin", "http://127.0.0.1:" + java.net.ServerSocket(0).use { it.localPort })
        try {
            changeNetwork(NetworkCapabilities.TRANSPORT_CELLULAR)
            idleUntil(30_000) { "network_reconnect_failed" in events() }
        } finally {
            System.setProperty("svyazora.api.origin", server.origin)
        }
        assertEquals(Tunnel.State.DOWN, tunnel.state)
        // The failure event carries the code of the last error. Three tunnel_health_failed events
        // mean three attempts were made.
        assertEquals("HANDSHAKE_FAILED", server.events.first { it.getString("eventName") == "network_reconnect_failed" }.getString("errorCode"))
        assertEquals(3, events().count { it == "tunnel_health_failed" })
        assertFalse(marker)
    }

    @Test
    fun aNewerChangeCancelsTheOlderRun() {
        connectedTunnel()
        changeNetwork()
        // Captured right after the first change, because the second change must cancel it before
        // any idling.
        val older = app.networkReconnectJob!!
        changeNetwork(NetworkCapabilities.TRANSPORT_ETHERNET)
        assertTrue(older.isCancelled)
        idleUntil { "network_reconnect_success" in events() }
        idleFor(1_000)
        // Exactly one started and one success after an extra second show that the cancelled run
        // reported neither.
        assertEquals(listOf("network_reconnect_started", "network_reconnect_success"), events().filter { it.startsWith("network_") })
    }
}
