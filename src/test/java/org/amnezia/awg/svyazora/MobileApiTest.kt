package org.amnezia.awg.svyazora

import java.io.IOException
import java.net.ServerSocket
import java.security.KeyStoreException
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.amnezia.awg.StandInTest
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class MobileApiTest : StandInTest() {
    /**
     * Each access builds a new client, so anything the tests rely on across calls has to be kept
     * in its preferences.
     */
    private val analytics get() = MobileAnalyticsClient(app)

    /**
     * Binds an ephemeral port, takes its number and closes the socket, so the origin points at a
     * port with no listener.
     */
    private fun deadOrigin() = "http://127.0.0.1:" + ServerSocket(0).use { it.localPort }

    /**
     * The finally block restores the previous value even if block throws. System.setProperty
     * throws on a null value, so the property must already be set before this is called.
     */
    private fun withOrigin(property: String, origin: String, block: () -> Unit) {
        val live = System.getProperty(property)
        System.setProperty(property, origin)
        try { block() } finally { System.setProperty(property, live) }
    }

    @Test
    fun registrationUsesTheBasicProofAndReusesItsToken() = runBlocking {
        val first = MobileRegistrationRepository(app).register()
        // A second repository instance must return an equal registration, which shows the stored
        // result is reused rather than registered again.
        assertEquals(first, MobileRegistrationRepository(app).register())
        assertTrue(first.accessToken.isNotBlank())
    }

    @Test
    fun trackedEventsReachTheServiceOptionalOnesOnlyAfterOptIn() {
        // CONNECT_CLICKED is accepted without opt-in. SERVER_SELECTED is refused until
        // optional_analytics_enabled_v1 is true.
        assertTrue(analytics.track(MobileEvent.CONNECT_CLICKED, "NL", stage = MobileDiagnosticStage.MAIN_UI))
        assertFalse(analytics.track(MobileEvent.SERVER_SELECTED, "DE"))
        analytics.preferences.edit().putBoolean("optional_analytics_enabled_v1", true).commit()
        assertTrue(analytics.track(MobileEvent.SERVER_SELECTED, "DE"))
        // Delivery is asynchronous, so the test waits until both event names reach the server.
        idleUntil { events().containsAll(listOf("connect_clicked", "server_selected")) }
        assertEquals("NL", server.events.first { it.getString("eventName") == "connect_clicked" }.getString("locationCode"))
    }

    @Test
    fun aRejectedTokenIsDroppedAndRegisteredAgain() {
        runBlocking { MobileRegistrationRepository(app).register() }
        // Replaces the stored token with one the service never issued, so the service answers 401
        // invalid_token. The client must then register again and still deliver the event.
        MobileRegistrationRepository(app).preferences.edit().putString("access_token", "stale").commit()
        analytics.track(MobileEvent.DISCONNECT)
        idleUntil { "disconnect_clicked" in events() }
        assertTrue(MobileRegistrationRepository(app).preferences.getString("access_token", null) != "stale")
    }

    @Test
    fun aSchemaErrorIsQuarantined() {
        // This event lacks occurredAt, appVersion and the other required fields, so the service
        // answers 400 invalid_event_schema, which classify maps to quarantine.
        val bad = JSONObject().put("eventId", UUID.randomUUID().toString()).put("eventName", "connect_clicked")
        analytics.preferences.edit().putString("mobile_event_queue_v1", JSONArray().put(bad).toString()).commit()
        // The event was queued by writing the preference directly, so a flush has to be scheduled
        // by hand.
        analytics.scheduleFlush(bootstrap = false)
        idleUntil { analytics.preferences.getString("mobile_event_quarantine_v1", "")!!.contains(bad.getString("eventId")) }
        assertEquals(0, analytics.readQueue("mobile_event_queue_v1").length())
    }

    @Test
    fun anUnreachableServiceIsRetried() {
        // With the analytics origin dead, the event must still sit in the queue after a second.
        // Once the origin is restored it must arrive, which shows it was kept for a retry rather
        // than dropped.
        withOrigin("svyazora.analytics.origin", deadOrigin()) {
            analytics.track(MobileEvent.CONNECT_STARTED)
            idleFor(1_000)
            assertEquals(1, analytics.readQueue("mobile_event_queue_v1").length())
        }
        idleUntil { "connect_started" in events() }
    }

    @Test
    fun bootstrapEventsNeedNoRegistrationAndRegistrationFailuresAreQueuedOnce() {
        // Only the API origin is dead, so the bootstrap event still reaches the analytics service,
        // which takes it without a token. The two identical failures must yield one delivered
        // event, and idleFor gives a duplicate time to arrive before counting.
        withOrigin("svyazora.api.origin", deadOrigin()) {
            analytics.enqueueRegistrationFailure(IOException("refused"))
            analytics.enqueueRegistrationFailure(IOException("refused"))
            idleUntil { "registration_failed" in bootstrapEvents() }
            idleFor(500)
        }
        assertEquals(1, bootstrapEvents().count { it == "registration_failed" })
        // exact_error carries the exception's class name, IOException here.
        assertEquals("IOException", server.bootstrapEvents.last { it.getString("eventName") == "registration_failed" }.getString("exact_error"))
    }

    @Test
    fun queueCapacityEvictsTheLowestPriorityFirst() {
        // functional defaults to true; events built with false are the optional ones.
        fun event(name: String, functional: Boolean = true) = JSONObject().put("eventName", name).put("functional", functional)
        val queue = JSONArray().put(event("server_selected", false)).put(event("connect_failed"))
        // The queue is at its limit of 2, so adding app_open evicts the optional server_selected,
        // leaving connect_failed then app_open. An optional event is then refused outright. The
        // functional app_crash displaces app_open rather than the older connect_failed, so
        // eviction ranks app_open below connect_failed.
        assertTrue(MobileAnalyticsClient.appendBounded(queue, event("app_open"), 2))
        assertEquals(listOf("connect_failed", "app_open"), List(queue.length()) { queue.getJSONObject(it).getString("eventName") })
        assertFalse(MobileAnalyticsClient.appendBounded(queue, event("server_fallback", false), 2))
        assertTrue(MobileAnalyticsClient.appendBounded(queue, event("app_crash"), 2))
        assertEquals(listOf("connect_failed", "app_crash"), List(queue.length()) { queue.getJSONObject(it).getString("eventName") })
    }

    @Test
    fun deliveryIsClassifiedByStatusAndCode() {
        // A 202 is accepted with no code. invalid_event_schema is quarantined only with status
        // 400; with 422 it is retried, and a 400 with no code is retried as well.
        assertEquals(MobileEventDeliveryDecision.ACCEPTED, MobileEventDeliveryPolicy.classify(null, 202))
        assertEquals(MobileEventDeliveryDecision.QUARANTINE_INVALID_SCHEMA, MobileEventDeliveryPolicy.classify("invalid_event_schema", 400))
        assertEquals(MobileEventDeliveryDecision.RETRY, MobileEventDeliveryPolicy.classify("invalid_event_schema", 422))
        assertEquals(MobileEventDeliveryDecision.RETRY, MobileEventDeliveryPolicy.classify(null, 400))
    }

    @Test
    fun diagnosticsAreRedactedAndTakenFromTheCauseChain() {
        // In the expected text the header value, the URL query, the password value and the
        // 40-character run of ab12 are each replaced by [REDACTED], and the NUL character is gone.
        assertEquals(
            "Authorization=[REDACTED] [REDACTED] at https://x.example/a[REDACTED] password=[REDACTED] [REDACTED]",
            MobileDiagnosticSanitizer.clean("Authorization: Bearer abc.def\u0000 at https://x.example/a?key=1 \"password\": \"p\" " + "ab12".repeat(10), 500),
        )
        // The second argument caps the length, so 'abcdef' with 3 keeps 'abc'. Whitespace-only
        // input gives null.
        assertEquals("abc", MobileDiagnosticSanitizer.clean("abcdef", 3))
        assertNull(MobileDiagnosticSanitizer.clean(" \t", 10))
        val api = MobileApiException("trial_expired", 403, "ended")
        // The outer IllegalStateException wraps a MobileApiException. sanitize reports that inner
        // error's code, class name and message in place of the outer exception and the
        // UNKNOWN_ERROR passed in.
        val failure = MobileDiagnosticSanitizer.sanitize(MobileErrorCode.UNKNOWN_ERROR, IllegalStateException("outer", api), null, null, null)
        assertEquals(SanitizedMobileFailure("trial_expired", MobileApiException::class.java.name, "ended"), failure)
        // An exception that is its own cause must not send the cause walk into a loop, and its own
        // message is kept.
        val selfCaused = object : Exception("loop") { override val cause get() = this }
        assertEquals("loop", MobileDiagnosticSanitizer.sanitize(null, selfCaused, null, null, null).message)
    }

    @Test
    fun errorBodiesAndRegistrationFailuresAreRead() {
        // Empty and non-JSON bodies give neither a code nor a message. A blank error string counts
        // as no code, while the message is still read.
        assertEquals(null to null, parseMobileApiError(""))
        assertEquals(null to null, parseMobileApiError("<html>bad gateway</html>"))
        assertEquals(null to "ended", parseMobileApiError("{\"error\":\" \",\"message\":\"ended\"}"))
        // As the cause of an IOException, a KeyStoreException maps to ATTESTATION_FAILED. A plain
        // IOException maps to SESSION_FAILED.
        assertEquals(MobileErrorCode.ATTESTATION_FAILED, MobileAnalyticsClient.registrationErrorCode(IOException(KeyStoreException("no key"))))
        assertEquals(MobileErrorCode.SESSION_FAILED, MobileAnalyticsClient.registrationErrorCode(IOException("refused")))
    }
}
