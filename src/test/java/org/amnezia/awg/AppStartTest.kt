package org.amnezia.awg

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.net.ConnectivityManager
import androidx.appcompat.app.AppCompatDelegate
import kotlinx.coroutines.runBlocking
import org.amnezia.awg.svyazora.MobileAnalyticsClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder

class AppStartTest : StandInTest() {
    @Test
    fun startSetsEverythingGoing() {
        assertSame(app, Application.weakSelf.get())
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() is CrashRecordingHandler)
        assertTrue(app.bootstrapComplete)
        assertTrue(runBlocking { app.tunnelManager.tunnels.await() }.isEmpty())
        assertTrue(shadowOf(app.getSystemService(ConnectivityManager::class.java)).networkCallbacks.isNotEmpty())
        idleUntil { "app_started" in bootstrapEvents() && AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_NO }
    }

    @Test
    fun crashAndExitsAreReportedOnceOnTheNextStart() {
        // Stores the crash time and id in the exit diagnostics preferences. The message holds a
        // password so that redaction can be checked.
        CrashRecordingHandler(app, null).uncaughtException(Thread.currentThread(), IllegalStateException("password=abc boom"))
        val prefs = app.getSharedPreferences("svyazora_exit_diagnostics", Context.MODE_PRIVATE)
        val crashAt = prefs.getLong("pending_java_crash_at", 0L)
        val crashId = prefs.getString("pending_java_crash_id_v2", null)
        val activityManager = shadowOf(app.getSystemService(ActivityManager::class.java))
        fun exit(reason: Int, at: Long) = activityManager.addApplicationExitInfo(
            ApplicationExitInfoBuilder.newBuilder().setReason(reason).setTimestamp(at).setProcessName(app.packageName).build()
        )
        exit(ApplicationExitInfo.REASON_CRASH, crashAt + 300_000L) // within five minutes: the stored crash
        // One millisecond past the window, so this native crash is reported on its own, as the
        // last app_crash.
        exit(ApplicationExitInfo.REASON_CRASH_NATIVE, crashAt + 300_001L)
        exit(ApplicationExitInfo.REASON_ANR, crashAt - 1_000L)
        exit(ApplicationExitInfo.REASON_LOW_MEMORY, crashAt - 2_000L)
        exit(ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE, crashAt - 3_000L)
        // A user-requested exit produces no event.
        exit(ApplicationExitInfo.REASON_USER_REQUESTED, crashAt - 4_000L)
        // Called twice; the second call must not report anything again.
        app.reportPreviousRunFailures()
        app.reportPreviousRunFailures()
        idleUntil { events().size >= 5 }
        // Waits past the fifth event so that a duplicate from the second call would have time to
        // arrive.
        idleFor(1_500)
        assertEquals(listOf("app_crash", "app_resource_exit", "app_low_memory_exit", "app_anr", "app_crash"), events())
        val crash = server.events.first()
        assertEquals(crashId, crash.getString("eventId"))
        assertEquals("password=[REDACTED] boom", crash.getString("message"))
        // The last event comes from an exit record rather than the stored crash, so it carries the
        // APP_EXIT stage.
        assertEquals("APP_EXIT", server.events.last().getString("diagnosticStage"))
    }

    @Test
    fun aCrashDuringStartIsABootstrapFailure() {
        // With start marked incomplete, the crash is reported as app_bootstrap_failed and its
        // pending id is cleared.
        app.bootstrapComplete = false
        CrashRecordingHandler(app, null).uncaughtException(Thread.currentThread(), RuntimeException("early"))
        app.reportPreviousRunFailures()
        idleUntil { "app_bootstrap_failed" in bootstrapEvents() }
        assertEquals(null, app.getSharedPreferences("svyazora_exit_diagnostics", Context.MODE_PRIVATE).getString("pending_java_crash_id_v2", null))
    }
}
