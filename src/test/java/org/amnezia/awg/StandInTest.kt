package org.amnezia.awg

import android.os.Looper
import android.provider.Settings
import java.time.Duration
import org.amnezia.awg.standin.MobileServiceStandIn
import org.amnezia.awg.svyazora.MobileAnalyticsClient
import org.amnezia.awg.svyazora.MobileRegistrationRepository
import org.junit.Before
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

// Base of the tests: the app as Robolectric starts it from the manifest, pointed at one stand-in.
@RunWith(RobolectricTestRunner::class)
abstract class StandInTest {
    val app get() = RuntimeEnvironment.getApplication() as Application
    val server get() = standIn

    @Before
    fun prepareDevice() {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "5f1c0ffee0ddba11")
        // A flush loop of an earlier test's app may still hold the flags.
        MobileAnalyticsClient.EVENT_FLUSH_RUNNING.set(false)
        MobileAnalyticsClient.BOOTSTRAP_FLUSH_RUNNING.set(false)
        ShadowVpnService.setPrepareResult(null)
        server.events.clear()
        MobileAnalyticsClient(app).scheduleFlush(bootstrap = true)
    }

    fun events(): List<String> = server.events.map { it.getString("eventName") }

    // Bootstrap events of this test's installation (app_started may arrive before @Before runs)
    fun bootstrapEvents(): List<String> {
        val installationId = MobileRegistrationRepository(app).installationId()
        return server.bootstrapEvents.filter { it.getString("installationId") == installationId }.map { it.getString("eventName") }
    }

    // Runs the main looper on the fake clock while background work goes on in real time.
    fun idleUntil(timeoutMs: Long = 20_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "condition not reached in $timeoutMs ms" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
    }

    fun idleFor(ms: Long) {
        val end = System.currentTimeMillis() + ms
        idleUntil(ms + 5_000) { System.currentTimeMillis() >= end }
    }

    companion object {
        lateinit var standIn: MobileServiceStandIn

        @BeforeClass
        @JvmStatic
        fun startStandIn() {
            standIn = MobileServiceStandIn().start()
            System.setProperty("svyazora.api.origin", standIn.origin)
            System.setProperty("svyazora.analytics.origin", standIn.origin)
        }
    }
}
