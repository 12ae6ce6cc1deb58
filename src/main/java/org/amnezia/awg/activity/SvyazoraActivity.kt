/*
 * Runs the main VPN screen. A button press either disconnects the current tunnel or starts a
 * connect. `connect` asks `VpnService.prepare` for permission and either goes straight to
 * `connectTo` or opens the permission screen, whose outcome ends in
 * `completeVpnPermissionRequest`. `connectTo` provisions a tunnel and hands it to `bringUp`.
 * `operationInProgress` stops actions from overlapping, and `failureShown` keeps a failure message
 * from being overwritten by later renders. Access status from `refreshTrialStatus` feeds
 * `onAccessState`, which can take the tunnel down or run a single health check on a tunnel that
 * was already up.
 */
package org.amnezia.awg.activity

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.pm.PackageManager
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.Spinner
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.svyazora.vpn.R
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import org.amnezia.awg.Application
import org.amnezia.awg.CapturedCall
import org.amnezia.awg.backend.Tunnel
import org.amnezia.awg.config.Config
import org.amnezia.awg.model.ObservableTunnel
import org.amnezia.awg.svyazora.ConnectionRecoveryPolicy
import org.amnezia.awg.svyazora.MobileAnalyticsClient
import org.amnezia.awg.svyazora.MobileApiClient
import org.amnezia.awg.svyazora.MobileConnectStatus
import org.amnezia.awg.svyazora.MobileConnectionException
import org.amnezia.awg.svyazora.MobileDiagnosticStage
import org.amnezia.awg.svyazora.MobileErrorCode
import org.amnezia.awg.svyazora.MobileEvent
import org.amnezia.awg.svyazora.MobileLocation
import org.amnezia.awg.svyazora.ProvisionedMobileDevice
import org.amnezia.awg.svyazora.RestoredTunnelHealthPolicy
import org.amnezia.awg.svyazora.RestoredTunnelHealthPolicy.AccessState
import org.amnezia.awg.svyazora.VpnPermissionFlow

// The launcher screen: status, access, a location picker and one connect/disconnect button
class SvyazoraActivity : AppCompatActivity() {
    /**
     * Lazy, so the client is built on first use in `onCreate`, once the activity exists as a
     * context.
     */
    internal val analytics by lazy { MobileAnalyticsClient(this) }
    var analyticsDialogVisible = false
    var accessEndedDialogVisible = false
    /**
     * `connect` resets this to null each time a permission request starts. `onResume` takes the
     * short completion path when it is non-null, and `completeVpnPermissionRequest` completes it.
     */
    var vpnCompleter: VpnPreparationCompleter? = null
    val vpnPermissionFlow = VpnPermissionFlow()
    /**
     * The location used by `connect`. While it is null, `connect` returns at once and nothing
     * happens.
     */
    var selected: MobileLocation? = null
    var currentTunnel: ObservableTunnel? = null
    /**
     * Set for the duration of a connect or disconnect. While it is true, button presses are
     * ignored and `onAccessState` starts no verification.
     */
    var operationInProgress = false
    /**
     * Set only after a health check succeeds. `renderTunnelSnapshot` shows "connected" only when
     * the tunnel is UP and this is true; otherwise it shows "checking internet".
     */
    var serverVerifiedConnection = false
    var tunnelStateObserved = false
    var lastObservedConnected = false
    var firstOpenWaitingForAction = false
    var trialStatusLoaded = false
    var connectDiagnosticId: String? = null
    /**
     * Elapsed-realtime time of the latest connect attempt. 0 means no attempt, so `showFailure`
     * then reports no duration.
     */
    var connectAttemptStartedElapsed = 0L
    var lastTrialRefreshElapsed = 0L
    var lastConnectionError: String? = null
    /**
     * Set once by `renderConnected` while it is 0, and reset to 0 by `clearConnectionSession`.
     */
    private var connectionSessionStartedElapsed = 0L
    /**
     * While true, `renderTunnelSnapshot` leaves the failure text in place instead of showing
     * "disconnected".
     */
    private var failureShown = false
    /**
     * Limits the access-ended dialog to once per activity instance.
     */
    private var accessEndedShown = false
    private var fullyDrawnReported = false
    private val restoredTunnelHealth = RestoredTunnelHealthPolicy()
    private var locations: List<MobileLocation> = emptyList()
    private lateinit var statusText: TextView
    private lateinit var trialText: TextView
    private lateinit var locationPicker: Spinner
    private lateinit var connectButton: Button
    /**
     * Registered as a field initializer, so registration happens before the activity starts, as
     * the activity result API requires.
     */
    private val vpnPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
        ActivityResultListener(this, 0)::onActivityResult,
    )
    private val notificationPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
        ActivityResultListener(this, 1)::onActivityResult,
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_svyazora)
        statusText = findViewById(R.id.status_text)
        trialText = findViewById(R.id.trial_text)
        locationPicker = findViewById(R.id.location_picker)
        connectButton = findViewById(R.id.connect_button)
        statusText.setText(R.string.status_disconnected)
        trialText.setText(R.string.trial_loading)
        connectButton.setOnClickListener { onConnectButton() }
        locationPicker.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Position maps straight into `locations`, because the adapter is built from
                // `locations.map` in the same order.
                chooseLocation(locations[position])
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        // A missing or false stored flag means the first open is not yet recorded, so the screen
        // waits for a user action.
        firstOpenWaitingForAction = !analytics.preferences.getBoolean("first_open_queued_v1", false)
        // The dialog appears only when the analytics choice was never stored. Otherwise the open
        // is tracked at once.
        if (!analytics.preferences.contains("optional_analytics_enabled_v1")) showAnalyticsDialog() else analytics.trackOpen()
        if (firstOpenWaitingForAction) lifecycleScope.launch { reportFirstOpenIdle() }
        requestNotificationPermission()
        lifecycleScope.launch { loadScreen() }
        lifecycleScope.launch { observeLifecycleThenMonitor() }
    }

    override fun onResume() {
        super.onResume()
        // A result that arrived is settled at once; a request that came back without one waits.
        if (vpnPermissionFlow.inFlight) lifecycleScope.launch {
            if (vpnCompleter != null) completeVpnPermissionAfterShortDelay() else completeVpnPermissionAfterDelay()
        }
    }

    private suspend fun loadScreen() {
        // `await` suspends until `TunnelManager.onTunnelsLoaded` has filled the list, then looks
        // up the tunnel by its fixed name.
        currentTunnel = Application.getTunnelManager().tunnels.await()["Svyazora"]
        lastTrialRefreshElapsed = SystemClock.elapsedRealtime()
        // Runs in its own coroutine, so loading locations does not wait for the access status.
        lifecycleScope.launch { refreshTrialStatus(showErrors = true) }
        val result = MobileApiClient(this).loadLocations()
        val failure = result.remoteFailure
        if (failure == null) {
            analytics.track(MobileEvent.LOCATION_LOAD_SUCCESS, stage = MobileDiagnosticStage.LOCATION_LOAD)
        } else {
            analytics.track(
                MobileEvent.LOCATION_LOAD_FAILED,
                errorCode = (failure as? MobileConnectionException)?.code ?: MobileErrorCode.LOCATION_FETCH_FAILED,
                stage = MobileDiagnosticStage.LOCATION_LOAD,
                cause = failure,
            )
        }
        locations = result.locations
        // Prefers an available recommended location, then any available one. For example, [A
        // unavailable+recommended, B available, C available+recommended] picks C. With no
        // available location, `selected` is null.
        selected = locations.firstOrNull { it.available && it.recommended } ?: locations.firstOrNull { it.available }
        locationPicker.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, locations.map { it.name })
        // `indexOf` finds the entry because `selected` was taken from this same list. The callback
        // this triggers reaches `chooseLocation` with the same location, which returns early, so
        // nothing is tracked.
        selected?.let { locationPicker.setSelection(locations.indexOf(it)) }
        // Reports the screen as fully drawn only on the first completed load of this instance.
        if (!fullyDrawnReported) {
            fullyDrawnReported = true
            CapturedCall(1, this).invoke()
        }
    }

    private fun chooseLocation(location: MobileLocation) {
        // Re-selecting the current location, including the programmatic selection in `loadScreen`,
        // is not tracked as a choice.
        if (location == selected) return
        selected = location
        firstOpenWaitingForAction = false
        analytics.track(MobileEvent.SERVER_SELECTED, location.code, stage = MobileDiagnosticStage.MAIN_UI)
    }

    private fun onConnectButton() {
        if (operationInProgress) return
        firstOpenWaitingForAction = false
        val tunnel = currentTunnel
        // Only UP counts as connected. Any other state leads to a new connect attempt.
        if (tunnel != null && tunnel.state == Tunnel.State.UP) disconnect(tunnel) else connect()
    }

    private fun connect() {
        val location = selected ?: return
        // A fresh id per attempt ties this attempt's analytics events together.
        connectDiagnosticId = UUID.randomUUID().toString()
        connectAttemptStartedElapsed = SystemClock.elapsedRealtime()
        analytics.track(MobileEvent.CONNECT_CLICKED, location.code, stage = MobileDiagnosticStage.MAIN_UI, diagnosticId = connectDiagnosticId)
        operationInProgress = true
        failureShown = false
        // Clears the earlier tunnel's failed check, so `onAccessState` may verify again after this
        // connect.
        restoredTunnelHealth.terminalFailureForCurrentTunnel = false
        statusText.setText(R.string.status_connecting)
        analytics.track(MobileEvent.CONNECT_STARTED, location.code, stage = MobileDiagnosticStage.VPN_PERMISSION, diagnosticId = connectDiagnosticId)
        // `VpnService.prepare` returns null when VPN permission is already held, so connecting can
        // start without the system screen.
        val intent = VpnService.prepare(this)
        if (intent == null) {
            lifecycleScope.launch { connectTo(location) }
            return
        }
        // Set before launching, so `onResume` and `completeVpnPermissionRequest` can tell that a
        // request is pending.
        vpnPermissionFlow.inFlight = true
        vpnCompleter = null
        analytics.track(MobileEvent.VPN_PERMISSION_REQUESTED, location.code, stage = MobileDiagnosticStage.VPN_PERMISSION, diagnosticId = connectDiagnosticId)
        try {
            vpnPermissionLauncher.launch(intent)
        } catch (e: ActivityNotFoundException) {
            vpnPermissionFlow.inFlight = false
            operationInProgress = false
            showFailure(MobileErrorCode.VPN_PERMISSION_UI_UNAVAILABLE, MobileDiagnosticStage.VPN_PERMISSION, e)
            return
        }
        lifecycleScope.launch { waitForVpnPermission() }
    }

    private suspend fun connectTo(location: MobileLocation, stealthAttempt: Boolean = false) {
        val tunnel = try {
            provisionSvyazoraTunnel(location)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            operationInProgress = false
            val failure = e as? MobileConnectionException
            // Takes code and stage from a `MobileConnectionException`. Any other exception counts
            // as a provisioning failure at the request stage.
            showFailure(failure?.code ?: MobileErrorCode.PROFILE_PROVISION_FAILED, failure?.stage ?: MobileDiagnosticStage.PROVISION_REQUEST, e)
            return
        }
        // Stored before `bringUp`, so button presses and access checks from then on act on the new
        // tunnel.
        currentTunnel = tunnel
        bringUp(tunnel, stealthAttempt)
    }

    private fun disconnect(tunnel: ObservableTunnel) {
        analytics.track(MobileEvent.DISCONNECT, selected?.code, stage = MobileDiagnosticStage.MAIN_UI)
        operationInProgress = true
        lifecycleScope.launch {
            try {
                tunnel.setStateAsync(Tunnel.State.DOWN)
                // Cleared only after the tunnel went down without error. A failed disconnect
                // leaves the flag as it was.
                serverVerifiedConnection = false
                analytics.track(MobileEvent.DISCONNECT_SUCCESS, selected?.code, stage = MobileDiagnosticStage.TUNNEL_START)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                analytics.track(MobileEvent.DISCONNECT_FAILED, selected?.code, MobileErrorCode.TUNNEL_FAILED, MobileDiagnosticStage.TUNNEL_START, cause = e)
            }
            // Reached after both success and failure, so the button works again and the screen
            // shows the tunnel's actual state.
            operationInProgress = false
            renderTunnelSnapshot(tunnel)
        }
    }

    fun completeVpnPermissionRequest() {
        // Can be reached more than once for one request. Once `inFlight` is false, later calls
        // resolve to IGNORE and do nothing. Granting is judged by calling `prepare` again, not by
        // the activity result.
        val resolution = when {
            !vpnPermissionFlow.inFlight -> VpnPermissionFlow.Resolution.IGNORE
            VpnService.prepare(this) == null -> VpnPermissionFlow.Resolution.GRANTED
            else -> VpnPermissionFlow.Resolution.DENIED
        }
        if (resolution == VpnPermissionFlow.Resolution.IGNORE) return
        // Cleared first, so a second call returns at the IGNORE check above.
        vpnPermissionFlow.inFlight = false
        vpnCompleter?.complete()
        val location = selected
        // A grant with no selected location falls to the denied branch.
        if (resolution == VpnPermissionFlow.Resolution.GRANTED && location != null) {
            analytics.track(MobileEvent.VPN_PERMISSION_GRANTED, location.code, stage = MobileDiagnosticStage.VPN_PERMISSION, diagnosticId = connectDiagnosticId)
            lifecycleScope.launch { connectTo(location) }
        } else {
            analytics.track(MobileEvent.VPN_PERMISSION_DENIED, location?.code, MobileErrorCode.VPN_PERMISSION_DENIED, MobileDiagnosticStage.VPN_PERMISSION, diagnosticId = connectDiagnosticId)
            operationInProgress = false
            showFailure(MobileErrorCode.VPN_PERMISSION_DENIED, MobileDiagnosticStage.VPN_PERMISSION)
        }
    }

    // A server that can't be reached gives null, which keeps the installed tunnel.
    internal suspend fun fetchRemoteConnectStatus(client: MobileApiClient): MobileConnectStatus? = try {
        client.connectStatus()
    } catch (e: CancellationException) {
        // Cancellation passes through, so only real request failures turn into null.
        throw e
    } catch (e: Exception) {
        null
    }

    internal suspend fun provisionDevice(client: MobileApiClient, location: MobileLocation): ProvisionedMobileDevice =
        client.provision(location.code)

    // The tunnel text form; the app itself stays outside the tunnel.
    internal fun ProvisionedMobileDevice.buildTunnelConfig(packageName: String): Config = Config.parse(buildString {
        // The private key, address, MTU and excluded package all go into the `[Interface]`
        // section; the server's settings follow in `[Peer]`.
        append("[Interface]\nPrivateKey = $privateKey\nAddress = ${parameters.vpnAddress}\n")
        // The DNS line is left out when the list is empty; otherwise the servers are joined as "a,
        // b".
        if (parameters.dns.isNotEmpty()) append("DNS = ${parameters.dns.joinToString(", ")}\n")
        append("MTU = ${parameters.mtu}\nExcludedApplications = $packageName\n")
        // Each extra parameter becomes a "key = value" line. They are written before `[Peer]`, so
        // they belong to the interface section.
        parameters.amnezia.forEach { (key, value) -> append("$key = $value\n") }
        append("\n[Peer]\nPublicKey = ${parameters.serverPublicKey}\nPresharedKey = ${parameters.presharedKey}\n")
        // Routes all IPv4 and IPv6 traffic through the tunnel.
        append("Endpoint = ${parameters.endpoint}\nAllowedIPs = 0.0.0.0/0, ::/0\n")
        append("PersistentKeepalive = ${parameters.persistentKeepalive}\n")
    })

    // Retries once with a freshly provisioned device when the code allows a fallback.
    fun tryStealthFallback(tunnel: ObservableTunnel, stealthAttempt: Boolean, code: MobileErrorCode): Boolean {
        val location = selected
        // Returns false on a second attempt, so the fallback runs at most once per connect. It
        // also returns false with no location, or when the code is not in `STEALTH_ERRORS`.
        if (stealthAttempt || location == null || code !in ConnectionRecoveryPolicy.STEALTH_ERRORS) return false
        analytics.track(MobileEvent.SERVER_FALLBACK, location.code, code, MobileDiagnosticStage.TUNNEL_START, diagnosticId = connectDiagnosticId)
        lifecycleScope.launch {
            // A failed delete is ignored, so the retry still goes ahead.
            runCatching { tunnel.deleteAsync() }
            // Clears the stored device so the retry provisions a new one rather than reusing the
            // old one.
            MobileApiClient(this@SvyazoraActivity).clearLocalDeviceState()
            currentTunnel = null
            connectTo(location, stealthAttempt = true)
        }
        // True tells the caller that a retry is now running in the background.
        return true
    }

    fun showFailure(code: MobileErrorCode, stage: MobileDiagnosticStage, cause: Throwable? = null) {
        lastConnectionError = code.name
        failureShown = true
        statusText.text = getString(R.string.status_failed, code.name)
        connectButton.setText(R.string.connect)
        // Attempt duration: started at 5000 ms and failing at 12000 ms gives 7000. It is null when
        // no attempt time was recorded.
        val durationMs = if (connectAttemptStartedElapsed > 0L) SystemClock.elapsedRealtime() - connectAttemptStartedElapsed else null
        analytics.track(MobileEvent.CONNECT_FAILED, selected?.code, code, stage, durationMs, connectDiagnosticId, cause)
    }

    fun renderCheckingInternet() {
        statusText.setText(R.string.status_checking_internet)
    }

    fun renderConnected() {
        failureShown = false
        // Only the first render of a session sets the start time, so later renders keep the
        // original start.
        if (connectionSessionStartedElapsed == 0L) connectionSessionStartedElapsed = SystemClock.elapsedRealtime()
        statusText.setText(R.string.status_connected)
        connectButton.setText(R.string.disconnect)
    }

    fun renderTunnelSnapshot(tunnel: ObservableTunnel?) {
        val up = tunnel?.state == Tunnel.State.UP
        // UP and verified shows "connected"; UP and unverified shows "checking internet". When
        // down, the text becomes "disconnected" unless a failure is being shown.
        when {
            up && serverVerifiedConnection -> renderConnected()
            up -> statusText.setText(R.string.status_checking_internet)
            !failureShown -> statusText.setText(R.string.status_disconnected)
        }
        // The button label always follows the tunnel state, whatever the status text says.
        connectButton.setText(if (up) R.string.disconnect else R.string.connect)
    }

    suspend fun deleteTunnelTask(includeCurrent: Boolean) {
        // `toList` copies the list first, because `TunnelManager.delete` removes entries from this
        // same list during the loop.
        for (tunnel in Application.getTunnelManager().tunnels.await().toList()) {
            // Each failed delete is ignored, so the remaining tunnels are still removed. With
            // `includeCurrent` false, `currentTunnel` is kept.
            if (includeCurrent || tunnel != currentTunnel) runCatching { tunnel.deleteAsync() }
        }
    }

    fun connectionSessionDurationMs(): Long? =
        if (connectionSessionStartedElapsed > 0L) SystemClock.elapsedRealtime() - connectionSessionStartedElapsed else null

    fun clearConnectionSession() {
        connectionSessionStartedElapsed = 0L
    }

    suspend fun refreshTrialStatus(showErrors: Boolean) {
        // With `showErrors` false, the refresh is silent, but it still updates the access state.
        val status = try {
            MobileApiClient(this).accessStatus()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            if (showErrors) {
                trialText.setText(R.string.trial_unavailable)
                analytics.track(
                    MobileEvent.ACCESS_STATUS_FAILED,
                    selected?.code,
                    (e as? MobileConnectionException)?.code ?: MobileErrorCode.ACCESS_STATUS_FETCH_FAILED,
                    MobileDiagnosticStage.ACCESS_STATUS,
                    cause = e,
                )
            }
            // UNAVAILABLE is neither REJECTED nor AUTHORIZED, so `onAccessState` neither
            // disconnects nor verifies.
            onAccessState(AccessState.UNAVAILABLE)
            return
        }
        trialStatusLoaded = true
        // Without an end date, the shorter status text without the date is used.
        trialText.text = status.trialEndsAt?.let { getString(R.string.trial_status_until, status.state, it) }
            ?: getString(R.string.trial_status, status.state)
        if (showErrors) analytics.track(MobileEvent.ACCESS_STATUS_LOADED, selected?.code, stage = MobileDiagnosticStage.ACCESS_STATUS)
        // Any state outside `AUTHORIZED_STATES` counts as REJECTED, which takes the tunnel down.
        onAccessState(if (status.state in RestoredTunnelHealthPolicy.AUTHORIZED_STATES) AccessState.AUTHORIZED else AccessState.REJECTED)
    }

    // Ended access takes the tunnel down; a restored tunnel this screen has not verified is verified once.
    private fun onAccessState(accessState: AccessState) {
        val tunnel = currentTunnel
        val action = when {
            // REJECTED is checked first, so ended access disconnects even while another operation
            // is running.
            accessState == AccessState.REJECTED -> RestoredTunnelHealthPolicy.Action.DISCONNECT
            // Nothing happens when there is no UP tunnel, when it is already verified, or while an
            // operation runs.
            tunnel == null || tunnel.state != Tunnel.State.UP || serverVerifiedConnection || operationInProgress ->
                RestoredTunnelHealthPolicy.Action.NONE
            // `verificationInFlight` prevents a second check at the same time. A failed check
            // blocks further checks until `connect` clears the flag.
            accessState != AccessState.AUTHORIZED || restoredTunnelHealth.verificationInFlight ||
                restoredTunnelHealth.terminalFailureForCurrentTunnel -> RestoredTunnelHealthPolicy.Action.NONE
            else -> RestoredTunnelHealthPolicy.Action.VERIFY
        }
        when (action) {
            RestoredTunnelHealthPolicy.Action.DISCONNECT -> {
                if (!accessEndedShown) showAccessEndedDialog()
                // Takes the tunnel down only if it is UP; any error from that is ignored.
                if (tunnel?.state == Tunnel.State.UP) lifecycleScope.launch {
                    serverVerifiedConnection = false
                    runCatching { tunnel.setStateAsync(Tunnel.State.DOWN) }
                }
            }
            RestoredTunnelHealthPolicy.Action.VERIFY -> {
                // Set before launching, so an access refresh arriving meanwhile does not start a
                // second check.
                restoredTunnelHealth.verificationInFlight = true
                lifecycleScope.launch {
                    val result = Application.weakSelf.get()!!.canaryTunnelHealthCoordinator
                        .verify(tunnel!!, selected?.code, null, 0L).await()
                    restoredTunnelHealth.verificationInFlight = false
                    if (result.isSuccess) {
                        serverVerifiedConnection = true
                        renderConnected()
                    } else {
                        // Marks this tunnel as failed so `onAccessState` stops verifying it.
                        restoredTunnelHealth.terminalFailureForCurrentTunnel = true
                    }
                }
            }
            RestoredTunnelHealthPolicy.Action.NONE -> {}
        }
    }

    private fun showAnalyticsDialog() {
        analyticsDialogVisible = true
        // Cannot be dismissed, so the user must pick one of its buttons.
        AlertDialog.Builder(this)
            .setTitle(R.string.analytics_title)
            .setMessage(R.string.analytics_message)
            .setPositiveButton(R.string.analytics_yes, ActivityDialogClickListener(this, 2))
            .setNegativeButton(R.string.analytics_no, ActivityDialogClickListener(this, 3))
            .setNeutralButton(R.string.privacy_policy, ActivityDialogClickListener(this, 0))
            .setCancelable(false)
            .show()
    }

    private fun showAccessEndedDialog() {
        accessEndedShown = true
        accessEndedDialogVisible = true
        AlertDialog.Builder(this)
            .setTitle(R.string.access_ended_title)
            .setMessage(R.string.access_ended_message)
            .setPositiveButton(R.string.ok, ActivityDialogClickListener(this, 1))
            .setCancelable(false)
            .show()
    }

    private fun requestNotificationPermission() {
        // `POST_NOTIFICATIONS` is a runtime permission only from Android 13 (TIRAMISU). The
        // request is skipped when the permission is held or the stored flag shows it was already
        // asked.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED ||
            analytics.preferences.getBoolean("notification_permission_requested_v1", false)
        ) return
        // Receives the same preference key the guard above checks.
        analytics.trackOnce(
            "notification_permission_requested_v1",
            MobileEvent.NOTIFICATION_PERMISSION_REQUESTED,
            null,
            MobileDiagnosticStage.NOTIFICATION_PERMISSION,
        )
        notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
    }
}
