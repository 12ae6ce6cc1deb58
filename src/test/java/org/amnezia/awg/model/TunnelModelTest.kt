package org.amnezia.awg.model

import android.content.Intent
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.amnezia.awg.Application
import org.amnezia.awg.StandInTest
import org.amnezia.awg.backend.BackendException
import org.amnezia.awg.backend.Tunnel.State
import org.amnezia.awg.config.Config
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowVpnService

class TunnelModelTest : StandInTest() {
    /**
     * Each key is 43 base64 characters plus '=', which decodes to the 32 bytes that Key.fromBase64
     * requires. Jc is not a standard WireGuard line, and the later assertion checks that it
     * survives into the written text.
     */
    private val config = Config.parse(
        "[Interface]\nPrivateKey = ${"A".repeat(43)}=\nAddress = 10.66.0.2/32\nJc = 4\n\n" +
            "[Peer]\nPublicKey = ${"B".repeat(43)}=\nEndpoint = nl.vpn.invalid:51820\nAllowedIPs = 0.0.0.0/0\n"
    )

    /**
     * Reads the persisted set straight from the preferences DataStore rather than in-memory state.
     * It gives null if the key was never written, so comparing it with an empty set also proves
     * that a write happened.
     */
    private fun savedRunning() = runBlocking { Application.getPreferencesDataStore().data.first()[RUNNING_TUNNELS] }

    @Test
    fun tunnelsAreCreatedSwitchedAndDeleted() = runBlocking {
        val manager = app.tunnelManager
        val tunnel = manager.create("Svyazora", config)
        assertEquals(State.DOWN, tunnel.state)
        // The stored file must round-trip to the same text as the parsed config.
        assertEquals(config.toWgQuickString(), manager.configStore.load("Svyazora").toWgQuickString())
        assertTrue("Jc = 4" in config.toWgQuickString())

        // setStateAsync returns the state the backend reached. Robolectric's ShadowVpnService
        // reports no pending permission unless a test sets a prepare intent, as the last test
        // does.
        assertEquals(State.UP, tunnel.setStateAsync(State.UP))
        assertTrue(tunnel.waitForState(State.UP))
        assertEquals(ObservableTunnel.ConnectionStatus.CONNECTED, tunnel.connectionStatus)
        assertEquals(setOf("Svyazora"), savedRunning())
        assertEquals(setOf("Svyazora"), Application.getBackend().runningTunnelNames)
        assertEquals(tunnel, manager.lastUsedTunnel)
        // A status reported afterwards replaces the CONNECTED status that the UP transition set.
        tunnel.onConnectionStatusChanged(ObservableTunnel.ConnectionStatus.RECONNECTING)
        assertEquals(ObservableTunnel.ConnectionStatus.RECONNECTING, tunnel.connectionStatus)

        tunnel.setStateAsync(State.DOWN)
        // An app-requested DOWN leaves the pending flag set, marks the tunnel DISCONNECTED and
        // persists an empty running set.
        assertTrue(tunnel.appControlledDownPending)
        assertEquals(ObservableTunnel.ConnectionStatus.DISCONNECTED, tunnel.connectionStatus)
        assertEquals(emptySet<String>(), savedRunning())

        tunnel.deleteAsync()
        // Deletion must clear the tunnel both from the manager's map and from the config store.
        assertNull(manager.tunnels.await()["Svyazora"])
        assertFalse("Svyazora" in manager.configStore.enumerate())
    }

    @Test
    fun invalidAndDuplicateNamesAreRefused() = runBlocking {
        val manager = app.tunnelManager
        val invalid = assertThrows(IllegalArgumentException::class.java) { runBlocking { manager.create("no spaces allowed", config) } }
        assertEquals("Invalid name", invalid.message)
        manager.create("Svyazora", config)
        val duplicate = assertThrows(IllegalArgumentException::class.java) { runBlocking { manager.create("Svyazora", config) } }
        assertEquals("Tunnel Svyazora already exists", duplicate.message)
    }

    @Test
    fun aRefusedStateChangeStillSavesTheRunningSet() = runBlocking {
        val tunnel = app.tunnelManager.create("Svyazora", config)
        // A non-null prepare intent means VPN permission is still missing, so the backend throws
        // VPN_NOT_AUTHORIZED. The state must stay DOWN, and the running set must still be written
        // as empty rather than left absent.
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.PREPARE"))
        val error = assertThrows(BackendException::class.java) { runBlocking { tunnel.setStateAsync(State.UP) } }
        assertEquals(BackendException.Reason.VPN_NOT_AUTHORIZED, error.reason)
        assertEquals(State.DOWN, tunnel.state)
        assertEquals(emptySet<String>(), savedRunning())
    }
}
