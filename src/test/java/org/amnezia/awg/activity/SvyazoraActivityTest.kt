package org.amnezia.awg.activity

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.os.Process
import android.os.UserManager
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.svyazora.vpn.R
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.amnezia.awg.Application
import org.amnezia.awg.StandInTest
import org.amnezia.awg.backend.Tunnel
import org.amnezia.awg.standin.MobileServiceStandIn
import org.amnezia.awg.svyazora.MobileAnalyticsClient
import org.amnezia.awg.svyazora.MobileApiClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowVpnService

class SvyazoraActivityTest : StandInTest() {
    private lateinit var controller: ActivityController<SvyazoraActivity>

    private fun open(optedIn: Boolean? = false): SvyazoraActivity {
        // Passing null leaves the choice unstored, which the first test uses to get the analytics
        // dialog. true or false stores a choice before the activity starts.
        optedIn?.let { MobileAnalyticsClient(app).preferences.edit().putBoolean("optional_analytics_enabled_v1", it).commit() }
        controller = Robolectric.buildActivity(SvyazoraActivity::class.java).setup()
        idleUntil { controller.get().picker.count > 0 }
        return controller.get()
    }

    private val SvyazoraActivity.picker get() = findViewById<Spinner>(R.id.location_picker)
    private val SvyazoraActivity.status get() = findViewById<TextView>(R.id.status_text).text.toString()
    private val SvyazoraActivity.trial get() = findViewById<TextView>(R.id.trial_text).text.toString()

    private fun SvyazoraActivity.connect() {
        findViewById<TextView>(R.id.connect_button).performClick()
        // Waits for lastObservedConnected as well as the label, so the activity has seen the
        // tunnel up rather than only shown the text.
        idleUntil { status == "Connected" && lastObservedConnected }
    }

    @Test
    fun openShowsLocationsAccessAndTheAnalyticsChoice() {
        val activity = open(optedIn = null)
        assertEquals(listOf("Netherlands", "Germany", "Finland"), List(activity.picker.count) { activity.picker.getItemAtPosition(it) })
        // NL, the first of the three locations, is selected without user input.
        assertEquals("NL", activity.selected?.code)
        idleUntil { activity.trial == "Access: TRIAL_PENDING" }
        assertTrue(activity.analyticsDialogVisible)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The positive button clicked above stores the opt-in and closes the dialog.
        idleUntil { activity.analytics.preferences.getBoolean("optional_analytics_enabled_v1", false) && !activity.analyticsDialogVisible }
        idleUntil { events().containsAll(listOf("location_load_success", "access_status_loaded", "app_first_open", "app_open", "first_open_idle_10s")) }
    }

    @Test
    fun aFailedLoadKeepsTheCachedLocations() {
        // The first open caches the locations. The second, against a refused origin, must show
        // them from that cache.
        open().finish()
        System.setProperty("svyazora.api.origin", "http://127.0.0.1:" + java.net.ServerSocket(0).use { it.localPort })
        try {
            val activity = open()
            // The three locations come from the cache that MobileApiClient.loadLocations kept
            // after the first open.
            assertEquals(3, activity.picker.count)
            idleUntil { activity.trial == "Access status unavailable" }
        } finally {
            System.setProperty("svyazora.api.origin", server.origin)
        }
        idleUntil { events().containsAll(listOf("location_load_failed", "access_status_failed")) }
    }

    @Test
    fun choosingALocationIsTrackedAfterOptIn() {
        val activity = open(optedIn = true)
        // Index 1 is Germany, so selected becomes DE. Tracking is on because the user opted in.
        activity.picker.setSelection(1)
        idleUntil { activity.selected?.code == "DE" && "server_selected" in events() }
    }

    @Test
    fun connectBringsTheTunnelUpAndVerifiesIt() {
        val activity = open()
        activity.connect()
        assertEquals(Tunnel.State.UP, activity.currentTunnel?.state)
        assertEquals("Disconnect", activity.findViewById<TextView>(R.id.connect_button).text.toString())
        idleUntil {
            events().containsAll(listOf("connect_clicked", "connect_started", "profile_provisioned", "tunnel_health_started",
                "handshake_verified", "tunnel_health_success", "trial_activated", "connect_success"))
        }
    }

    @Test
    fun disconnectIsNotReportedAsADrop() {
        val activity = open()
        activity.connect()
        // A second click on the same button disconnects.
        activity.findViewById<TextView>(R.id.connect_button).performClick()
        idleUntil { activity.status == "Not connected" && "disconnect_success" in events() }
        // Waits 1.5 s more so that a late connection_dropped would be seen.
        idleFor(1_500)
        assertEquals(Tunnel.State.DOWN, activity.currentTunnel?.state)
        assertFalse("connection_dropped" in events())
    }

    @Test
    fun aVerifiedConnectionThatDropsIsReportedOnce() {
        val activity = open()
        activity.connect()
        val tunnel = activity.currentTunnel!!
        // Forcing the backend state down stands for a drop the user did not ask for.
        Application.getBackend().setState(Tunnel.State.DOWN, tunnel, null)
        idleUntil { "connection_dropped" in events() && activity.status == "Not connected" }
        idleFor(1_500)
        assertEquals(1, events().count { it == "connection_dropped" })
        assertTrue(server.events.first { it.getString("eventName") == "connection_dropped" }.has("durationMs"))

        activity.connect()
        // With a reconnect start time stored, the second drop is not reported, so the count stays
        // at 1.
        app.getSharedPreferences("svyazora_connection_metrics", Context.MODE_PRIVATE).edit()
            .putLong("network_reconnect_started_at", System.currentTimeMillis()).commit()
        Application.getBackend().setState(Tunnel.State.DOWN, activity.currentTunnel!!, null)
        idleFor(1_500)
        assertEquals(1, events().count { it == "connection_dropped" })
    }

    @Test
    fun endedAccessShowsItsDialogOnceAndTakesTheTunnelDown() {
        // A one-second trial, so access runs out during the test.
        val shortTrial = MobileServiceStandIn(trialSeconds = 1).start()
        System.setProperty("svyazora.api.origin", shortTrial.origin)
        try {
            val activity = open()
            activity.connect()
            Thread.sleep(1_100)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30)) // the monitor's next access refresh
            idleUntil { activity.accessEndedDialogVisible && activity.currentTunnel?.state == Tunnel.State.DOWN }
            assertEquals("Access ended", ShadowDialog.getLatestDialog().findViewById<TextView>(androidx.appcompat.R.id.alertTitle).text)
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            // The dialog's positive button was clicked just above; it must now be closed.
            idleFor(1_000)
            assertFalse(activity.accessEndedDialogVisible)
        } finally {
            System.setProperty("svyazora.api.origin", server.origin)
            shortTrial.stop()
        }
    }

    @Test
    fun aRestoredTunnelIsVerifiedOnce() {
        val activity = open()
        activity.connect()
        activity.finish()
        // A second activity must adopt the same tunnel object and verify it again, which gives a
        // second tunnel_health_success.
        val restored = open()
        idleUntil { restored.serverVerifiedConnection && restored.status == "Connected" }
        assertSame(activity.currentTunnel, restored.currentTunnel)
        idleUntil { events().count { it == "tunnel_health_success" } == 2 }
    }

    @Test
    fun vpnPermissionIsAskedForAndItsAnswerFollowed() {
        val activity = open()
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.PREPARE"))
        // The first pass cancels the permission request and the second grants it. pause and resume
        // deliver the result as a returning activity would.
        for (granted in listOf(false, true)) {
            activity.findViewById<TextView>(R.id.connect_button).performClick()
            assertTrue(activity.vpnPermissionFlow.inFlight)
            val request = shadowOf(activity).nextStartedActivityForResult
            // Clearing the prepare result before granting lets the following start pass the
            // permission check.
            if (granted) ShadowVpnService.setPrepareResult(null)
            shadowOf(activity).receiveResult(request.intent, if (granted) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
            controller.pause().resume()
            idleUntil { !activity.vpnPermissionFlow.inFlight && !activity.operationInProgress || activity.status == "Connected" }
        }
        idleUntil { activity.status == "Connected" }
        // The denial from the first pass stays as lastConnectionError even after the granted pass
        // connects.
        assertEquals("VPN_PERMISSION_DENIED", activity.lastConnectionError)
        idleUntil { events().containsAll(listOf("vpn_permission_requested", "vpn_permission_denied", "vpn_permission_granted", "connect_success")) }
    }

    @Test
    fun notificationPermissionIsAskedForOnce() {
        val activity = open()
        // The first open asks for notification permission.
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        activity.finish()
        val again = open()
        // After a denial, a later open asks nothing.
        assertEquals(null, shadowOf(again).lastRequestedPermission)
        idleUntil { events().containsAll(listOf("notification_permission_requested", "notification_permission_denied")) }
    }

    @Test
    fun aRefusedStartFallsBackOnceToAFreshDevice() {
        val activity = open(optedIn = true)
        // Provisions directly, bypassing the connect button, then refuses the VPN start.
        val first = runBlocking { activity.provisionSvyazoraTunnel(activity.selected!!) }
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.PREPARE"))
        // With false, the refused start falls back once to a freshly provisioned tunnel.
        runBlocking { activity.bringUp(first, false) }
        idleUntil { activity.lastConnectionError != null && !activity.operationInProgress }
        assertNotSame(first, activity.currentTunnel)
        idleUntil { "connect_failed" in events() }
        assertEquals(1, events().count { it == "server_fallback" })
        assertEquals("VPN_NOT_AUTHORIZED", server.events.first { it.getString("eventName") == "connect_failed" }.getString("errorCode"))
    }

    @Test
    fun startFailuresMapToTheirCodes() {
        val activity = open()
        val tunnel = runBlocking { activity.provisionSvyazoraTunnel(activity.selected!!) }
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.PREPARE"))
        runBlocking { activity.bringUp(tunnel, true) }
        assertEquals("VPN_NOT_AUTHORIZED", activity.lastConnectionError)
        ShadowVpnService.setPrepareResult(null)
        // Once permission is no longer the obstacle, a user restriction on VPN configuration maps
        // to DEVICE_POLICY_BLOCKED.
        shadowOf(app.getSystemService(UserManager::class.java)).setUserRestriction(Process.myUserHandle(), UserManager.DISALLOW_CONFIG_VPN, true)
        runBlocking { activity.bringUp(tunnel, true) }
        assertEquals("DEVICE_POLICY_BLOCKED", activity.lastConnectionError)
    }

    @Test
    fun theDeviceIsReprovisionedOnlyWhenTheServerLostIt() = runBlocking {
        val activity = open()
        val location = activity.selected!!
        val first = activity.provisionSvyazoraTunnel(location)
        // Provisioning the same location again returns the same tunnel object.
        assertSame(first, activity.provisionSvyazoraTunnel(location))
        System.setProperty("svyazora.api.origin", "http://127.0.0.1:" + java.net.ServerSocket(0).use { it.localPort })
        try {
            // The existing tunnel is still returned while the server cannot be reached.
            assertSame(first, activity.provisionSvyazoraTunnel(location))
        } finally {
            System.setProperty("svyazora.api.origin", server.origin)
        }
        MobileApiClient(activity).markInstalled("unknown-device")
        val second = activity.provisionSvyazoraTunnel(location)
        assertNotSame(first, second)
        // The new tunnel replaces the old one in the tunnel manager rather than sitting beside it.
        assertEquals(listOf(second), Application.getTunnelManager().tunnels.await().toList())
    }
}
