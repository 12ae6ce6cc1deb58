/*
 * Reconnects running tunnels after a network change, and at process start wires up the app's
 * shared services and reports how earlier runs ended. onNetworkChange is an extension that reads
 * tunnelManager and canaryTunnelHealthCoordinator, so it can only run after onCreate has assigned
 * them. The companion getters reach those services through weakSelf, which onCreate sets before
 * anything else. Exit reporting keeps a timestamp watermark in preferences between runs, so a
 * system exit record is examined only once.
 */
package org.amnezia.awg

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build
import android.os.SystemClock
import android.util.Log

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences

import java.io.File
import java.lang.ref.WeakReference
import java.util.UUID

import kotlin.coroutines.cancellation.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

import org.amnezia.awg.backend.Backend
import org.amnezia.awg.backend.StandInBackend
import org.amnezia.awg.backend.Tunnel
import org.amnezia.awg.model.FileConfigStore
import org.amnezia.awg.model.ObservableTunnel.ConnectionStatus
import org.amnezia.awg.model.TunnelManager
import org.amnezia.awg.svyazora.CanaryTunnelHealthCoordinator
import org.amnezia.awg.svyazora.ConnectionRecoveryPolicy
import org.amnezia.awg.svyazora.MobileAnalyticsClient
import org.amnezia.awg.svyazora.MobileConnectionException
import org.amnezia.awg.svyazora.MobileDiagnosticStage
import org.amnezia.awg.svyazora.MobileErrorCode
import org.amnezia.awg.svyazora.MobileEvent
import org.amnezia.awg.svyazora.ProcessExitIdentity
import org.amnezia.awg.util.NetworkMonitor

suspend fun Application.onNetworkChange() {
    withContext(Dispatchers.IO) {
        // Runs on IO after a 750 ms pause; if the job is cancelled during the pause, no tunnel is
        // touched.
        delay(750)
        val prefs = getSharedPreferences("svyazora_connection_metrics", Context.MODE_PRIVATE)
        try {
            val tunnels = tunnelManager.tunnels.await()

            // Only tunnels that are UP at this moment are cycled; with none, the early return
            // still passes through the finally below.
            val runningTunnels = tunnels.filter { it.state == Tunnel.State.UP }
            if (runningTunnels.isEmpty()) {
                return@withContext
            }
            // commit() writes synchronously, so the marker is on disk before any tunnel goes down;
            // the finally removes it on success, failure, early return or cancellation.
            prefs.edit().putLong("network_reconnect_started_at", System.currentTimeMillis()).commit()

            // Tunnels are handled one after another, so a slow tunnel delays the ones after it.
            for (tunnel in runningTunnels) {
                // One id and start time per tunnel tie together its start, outcome events and the
                // health check.
                val tunnelCorrId = UUID.randomUUID().toString()
                val tunnelStartedAt = SystemClock.elapsedRealtime()
                MobileAnalyticsClient(this@onNetworkChange).track(
                    event = MobileEvent.NETWORK_RECONNECT_STARTED,
                    stage = MobileDiagnosticStage.NETWORK_CHANGE,
                    diagnosticId = tunnelCorrId,
                )
                tunnel.onConnectionStatusChanged(ConnectionStatus.RECONNECTING)
                var reconnectedAfterRestart = false
                var lastError: Throwable? = null
                // repeat cannot break, so once an attempt succeeds the flag makes every later
                // iteration return at once.
                repeat(3) { attempt ->
                    if (reconnectedAfterRestart) return@repeat
                    try {
                        tunnel.setStateAsync(Tunnel.State.DOWN)
                        // Backoff grows per attempt: 500, 1000 and 1500 ms. Worst case before
                        // giving up is 3000 ms of backoff plus three 12 s waits, about 39 s, plus
                        // any verification time.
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
                        // On timeout, verification is skipped and the policy below receives
                        // (false, false).
                        if (!reconnectedAfterDown) {
                            lastError = MobileConnectionException(
                                MobileErrorCode.HANDSHAKE_TIMEOUT,
                                null,
                                MobileDiagnosticStage.HANDSHAKE,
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
                            // On success exceptionOrNull() is null, which clears any error left by
                            // an earlier attempt.
                            lastError = restartResult.exceptionOrNull()
                        }
                        // The loop retries until this returns true or the three attempts are used
                        // up.
                        reconnectedAfterRestart = ConnectionRecoveryPolicy.reconnectVerified(
                            reconnectedAfterDown,
                            verified,
                        )
                    } catch (e: CancellationException) {
                        // Rethrown so cancellation stops the whole run instead of counting as a
                        // failed attempt.
                        throw e
                    } catch (e: Exception) {
                        // Any other failure is kept for the final report and the next attempt
                        // starts.
                        lastError = e
                        debugLog()
                    }
                }
                if (!reconnectedAfterRestart) {
                    // runCatching keeps a failure to bring the tunnel down from aborting the
                    // remaining tunnels. The error code comes from the last error when it is a
                    // MobileConnectionException, otherwise the generic reconnect code is used.
                    runCatching { tunnel.setStateAsync(Tunnel.State.DOWN) }
                    MobileAnalyticsClient(this@onNetworkChange).track(
                        event = MobileEvent.NETWORK_RECONNECT_FAILED,
                        errorCode = (lastError as? MobileConnectionException)?.code
                            ?: MobileErrorCode.NETWORK_RECONNECT_FAILED,
                        stage = MobileDiagnosticStage.NETWORK_CHANGE,
                        durationMs = (SystemClock.elapsedRealtime() - tunnelStartedAt)
                            .coerceIn(0L, 86_400_000L),
                        diagnosticId = tunnelCorrId,
                        cause = lastError,
                    )
                } else {
                    // Clamped to 0 through 86,400,000 ms, one day.
                    val durationMs = (SystemClock.elapsedRealtime() - tunnelStartedAt)
                        .coerceIn(0L, 86_400_000L)
                    MobileAnalyticsClient(this@onNetworkChange).track(
                        event = MobileEvent.NETWORK_RECONNECT_SUCCESS,
                        stage = MobileDiagnosticStage.NETWORK_CHANGE,
                        durationMs = durationMs,
                        diagnosticId = tunnelCorrId,
                    )
                }
            }
        } catch (e: CancellationException) {
            // A newer network change cancelled this run; that is no failed reconnect.
            throw e
        } catch (e: Exception) {
            // Reached when something outside the per-attempt try fails, such as loading tunnels;
            // no per-tunnel id exists there, so a fresh one is made.
            MobileAnalyticsClient(this@onNetworkChange).track(
                event = MobileEvent.NETWORK_RECONNECT_FAILED,
                errorCode = MobileErrorCode.NETWORK_RECONNECT_FAILED,
                stage = MobileDiagnosticStage.NETWORK_CHANGE,
                diagnosticId = UUID.randomUUID().toString(),
                cause = e,
            )
            Log.e("AmneziaWG/Application", MobileErrorCode.NETWORK_RECONNECT_FAILED.toString())
        } finally {
            // apply() is enough here because the marker only needs to be gone eventually.
            prefs.edit().remove("network_reconnect_started_at").apply()
        }
    }
}

class Application : android.app.Application() {
    /**
     * SupervisorJob keeps one failed child from cancelling the scope or its siblings;
     * Main.immediate runs launched work at once when already on the main thread.
     */
    val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    lateinit var tunnelManager: TunnelManager
    lateinit var canaryTunnelHealthCoordinator: CanaryTunnelHealthCoordinator
    /**
     * Held so a newer network change can cancel a running reconnect.
     */
    var networkReconnectJob: Job? = null
    @Volatile
    var bootstrapComplete = false
    private lateinit var backend: Backend
    private lateinit var preferencesDataStore: DataStore<Preferences>

    override fun onCreate() {
        super.onCreate()
        // Set first so the companion getters work for anything constructed below.
        weakSelf = WeakReference(this)
        // The previous default handler is passed along so the new handler can wrap it.
        Thread.setDefaultUncaughtExceptionHandler(CrashRecordingHandler(this, Thread.getDefaultUncaughtExceptionHandler()))
        // The data store receives a file-producing lambda that it calls when it first needs the
        // file.
        preferencesDataStore = PreferenceDataStoreFactory.create { CapturedCall(0, this).invoke() as File }
        coroutineScope.launch { applicationOnCreateNightMode() }
        backend = StandInBackend(this)
        tunnelManager = TunnelManager(this, FileConfigStore(this))
        canaryTunnelHealthCoordinator = CanaryTunnelHealthCoordinator(this, coroutineScope)
        // Tunnel loading runs off the main thread; onCreate returns without waiting for it.
        coroutineScope.launch(Dispatchers.IO) {
            tunnelManager.onTunnelsLoaded(applicationOnCreateRunningTunnels())
        }
        NetworkMonitor(this, NetworkChangeHandler(this)).start()
        MobileAnalyticsClient(this).track(MobileEvent.APP_STARTED, stage = MobileDiagnosticStage.APP_BOOTSTRAP)
        // Runs before bootstrapComplete is set, so a crash here leaves the flag false.
        reportPreviousRunFailures()
        bootstrapComplete = true
    }

    /**
     * Logs a fixed message only; the caught exception is not passed in.
     */
    fun debugLog() {
        Log.d(TAG, "network reconnect attempt failed")
    }

    // Queues what CrashRecordingHandler stored for the next start, then the system's recorded exits.
    internal fun reportPreviousRunFailures() {
        // The same preferences file carries the pending crash keys and the exit watermark across
        // runs.
        val prefs = getSharedPreferences("svyazora_exit_diagnostics", Context.MODE_PRIVATE)
        val analytics = MobileAnalyticsClient(this)
        // pending_java_crash_at is not removed below, so later calls still use it to skip the
        // matching system exit.
        val crashAt = prefs.getLong("pending_java_crash_at", 0L)
        val crashId = prefs.getString("pending_java_crash_id_v2", null)
        // The crash id decides whether a stored crash is pending; the event reuses it as its event
        // id.
        if (crashId != null) {
            val bootstrapCrash = prefs.getBoolean("pending_bootstrap_crash_v2", false)
            analytics.track(
                if (bootstrapCrash) MobileEvent.APP_BOOTSTRAP_FAILED else MobileEvent.APP_CRASH,
                errorCode = MobileErrorCode.UNKNOWN_ERROR,
                stage = if (bootstrapCrash) MobileDiagnosticStage.APP_BOOTSTRAP else MobileDiagnosticStage.APP_EXIT,
                exactError = prefs.getString("pending_java_crash_exact_error_v2", null),
                sourceException = prefs.getString("pending_java_crash_source_v2", null),
                message = prefs.getString("pending_java_crash_message_v2", null),
                explicitEventId = crashId,
            )
            // commit() removes the keys synchronously so the same crash is not queued again.
            prefs.edit().remove("pending_java_crash_id_v2").remove("pending_java_crash_exact_error_v2")
                .remove("pending_java_crash_source_v2").remove("pending_java_crash_message_v2")
                .remove("pending_bootstrap_crash_v2").commit()
        }
        // Historical exit reasons need API 30 (R); older devices stop after the stored crash.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return
        val lastReportedAt = prefs.getLong("last_reported_exit_at_v2", 0L)
        // pid 0 and maxNum 0 ask for every process and every record; sorting is ascending, so the
        // last entry is the newest.
        val exits = getSystemService(ActivityManager::class.java)
            .getHistoricalProcessExitReasons(packageName, 0, 0)
            .map { ProcessExitIdentity(it.timestamp, it.reason, it.status, it.pid, it.processName) }
            .filter { it.timestamp > lastReportedAt }
            .sortedBy { it.timestamp }
        for (exit in exits) {
            // With a stored crash at time T, a crash exit for which ExitNearTimestamp(T) holds is
            // skipped here.
            val crash = ItemMapping(0).invoke(exit) == true
            // A crash exit near the stored Java crash is that crash, already reported above.
            if (crash && crashAt > 0L && ExitNearTimestamp(crashAt).invoke(exit)) continue
            // Exits matching none of these cases are skipped but still move the watermark forward.
            val event = when {
                crash -> MobileEvent.APP_CRASH
                exit.reason == ApplicationExitInfo.REASON_ANR -> MobileEvent.APP_ANR
                exit.reason == ApplicationExitInfo.REASON_LOW_MEMORY -> MobileEvent.APP_LOW_MEMORY_EXIT
                exit.reason == ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE -> MobileEvent.APP_RESOURCE_EXIT
                else -> continue
            }
            analytics.track(event, errorCode = MobileErrorCode.UNKNOWN_ERROR, stage = MobileDiagnosticStage.APP_EXIT,
                message = "exit status ${exit.status} of ${ItemMapping(6).invoke(exit)}")
        }
        // Example: with a watermark of 1000 and exits at 900, 1200 and 1500, only 1200 and 1500
        // are examined and 1500 is stored. With no new exits the watermark stays as it was.
        exits.lastOrNull()?.let { prefs.edit().putLong("last_reported_exit_at_v2", it.timestamp).commit() }
    }

    companion object {
        private const val TAG = "AmneziaWG/Application"
        /**
         * Reading it before onCreate assigns it throws UninitializedPropertyAccessException.
         */
        lateinit var weakSelf: WeakReference<Application>

        /**
         * Each getter uses !!, so it throws if the referent is gone.
         */
        fun getBackend(): Backend = weakSelf.get()!!.backend

        fun getCoroutineScope(): CoroutineScope = weakSelf.get()!!.coroutineScope

        fun getPreferencesDataStore(): DataStore<Preferences> = weakSelf.get()!!.preferencesDataStore

        fun getTunnelManager(): TunnelManager = weakSelf.get()!!.tunnelManager
    }
}
