/*
 * Queues analytics events as JSON arrays in SharedPreferences and delivers them over HTTP in the
 * background. track, trackOnce and enqueueRegistrationFailure build a payload with buildEvent and
 * add it under QUEUE_LOCK to the bootstrap queue (capacity 48) or the regular queue (capacity 128)
 * through appendBounded. They then call scheduleFlush, which runs at most one flushDurably
 * coroutine per queue. That coroutine sends the head item with send, then removes it, quarantines
 * it or backs off, according to the returned decision. send routes bootstrap event names to an
 * endpoint with no Authorization header, and all other events to an endpoint that uses a bearer
 * token from MobileRegistrationRepository.
 */
package org.amnezia.awg.svyazora

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.PowerManager

import java.io.BufferedReader
import java.net.HttpURLConnection
import java.net.URL
import java.security.GeneralSecurityException
import java.time.Instant
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.amnezia.awg.Application
import org.json.JSONArray
import org.json.JSONObject

/**
 * The lock and the running flags live in the companion object and the queues live in the
 * preferences file, so separate instances of this class work on the same queues.
 */
internal class MobileAnalyticsClient(context: Context) {
    private val appContext = context.applicationContext
    val preferences = appContext.getSharedPreferences("svyazora_analytics", Context.MODE_PRIVATE)
    private val registration = MobileRegistrationRepository(appContext)

    /**
     * First-open is marked only after it is queued, so if it is refused it is tried again on the
     * next launch. The return value reports whether the flag was unset on entry, even when
     * queueing failed.
     */
    fun trackOpen(): Boolean {
        val firstOpen = !preferences.getBoolean("first_open_queued_v1", false)
        if (firstOpen && track(
                MobileEvent.APP_FIRST_OPEN,
                stage = MobileDiagnosticStage.APP_BOOTSTRAP,
            )
        ) {
            // commit rather than apply, so the flag is on disk before APP_OPEN is queued.
            preferences.edit().putBoolean("first_open_queued_v1", true).commit()
        }
        track(MobileEvent.APP_OPEN, stage = MobileDiagnosticStage.APP_BOOTSTRAP)
        return firstOpen
    }

    /**
     * Returns true only when the payload reached a queue. SERVER_SELECTED and SERVER_FALLBACK are
     * the only non-functional events, and they are dropped unless optional analytics is enabled.
     * Every other event is queued regardless of that setting.
     */
    fun track(
        event: MobileEvent,
        locationCode: String? = null,
        errorCode: MobileErrorCode? = null,
        stage: MobileDiagnosticStage? = null,
        durationMs: Long? = null,
        diagnosticId: String? = null,
        cause: Throwable? = null,
        exactError: String? = null,
        sourceException: String? = null,
        message: String? = null,
        explicitEventId: String? = null,
    ): Boolean {
        val functionalEvent = event !in setOf(MobileEvent.SERVER_SELECTED, MobileEvent.SERVER_FALLBACK)
        if (!functionalEvent && !preferences.getBoolean("optional_analytics_enabled_v1", false)) return false
        // Routing uses the same wire-name set that send checks, so an event's queue and its
        // endpoint always agree.
        val bootstrapEvent = event.wireName in BOOTSTRAP_EVENTS
        val queueKey = if (bootstrapEvent) "mobile_bootstrap_event_queue_v1" else "mobile_event_queue_v1"
        val payload = buildEvent(event, locationCode, errorCode, stage, durationMs, diagnosticId, functional = functionalEvent,
            cause = cause, rawExact = exactError, rawSource = sourceException, rawMessage = message, eventId = explicitEventId)
        val queued = synchronized(QUEUE_LOCK) {
            val queue = readQueue(queueKey)
            // appendBounded may evict a lower-priority item or refuse the payload. A refusal
            // leaves the stored queue untouched.
            if (appendBounded(queue, payload, if (bootstrapEvent) 48 else 128)) {
                // Highest-priority events are written synchronously so they survive a crash.
                val commitRequired = MobileEventQueuePolicy.priority(payload) == 2
                val editor = preferences.edit().putString(queueKey, queue.toString())
                // commit returns a Boolean, and the let gives apply's branch one too, so a failed
                // synchronous write reports false.
                if (commitRequired) editor.commit() else editor.apply().let { true }
            } else false
        }
        if (queued) scheduleFlush(bootstrapEvent)
        return queued
    }

    /**
     * The flag is set only after a successful track, so a refused event is attempted again on the
     * next call with the same flag.
     */
    fun trackOnce(flag: String, event: MobileEvent, locationCode: String?, stage: MobileDiagnosticStage) {
        if (preferences.getBoolean(flag, false)) return
        if (track(event, locationCode, stage = stage)) preferences.edit().putBoolean(flag, true).commit()
    }

    /**
     * Queues registration failures directly into the bootstrap queue, bypassing the
     * optional-analytics check. Each failure gets a fresh random diagnosticId.
     */
    fun enqueueRegistrationFailure(cause: Throwable) {
        val now = System.currentTimeMillis()
        val queued = synchronized(QUEUE_LOCK) {
            val lastQueuedAt = preferences.getLong("last_registration_failure_queued_at_v1", 0L)
            // Rate limit of 15 minutes, which is 900,000 ms. A call 10 minutes after the last one
            // gives 600,000, which is in range, so the function returns early without queueing or
            // flushing. A negative difference, from a clock moved backwards, is not in range and
            // is queued.
            if (now - lastQueuedAt in 0 until 15 * 60_000L) return
            val queue = readQueue("mobile_bootstrap_event_queue_v1")
            if (appendBounded(queue, buildEvent(MobileEvent.REGISTRATION_FAILED, locationCode = null,
                    errorCode = registrationErrorCode(cause), stage = MobileDiagnosticStage.APP_BOOTSTRAP,
                    durationMs = null, diagnosticId = UUID.randomUUID().toString(), functional = true, cause = cause), 48)) {
                preferences.edit().putString("mobile_bootstrap_event_queue_v1", queue.toString())
                    .putLong("last_registration_failure_queued_at_v1", now)
                    .commit()
            } else false
        }
        if (queued) scheduleFlush(bootstrap = true)
    }

    /**
     * Any IOException from the connection propagates to the caller, and flushDurably maps it to
     * RETRY. A registration failure is recorded as its own bootstrap event, so a failing regular
     * flush also starts a bootstrap flush.
     */
    suspend fun send(payload: JSONObject): MobileEventDeliveryDecision {
        if (payload.optString("eventName") in BOOTSTRAP_EVENTS) return sendBootstrap(payload)
        var session = try {
            registration.register()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            enqueueRegistrationFailure(e)
            return MobileEventDeliveryDecision.RETRY
        }
        // The second pass runs only after a 401 on the first. A 401 on the second pass returns
        // RETRY.
        for (attempt in 0 until 2) {
            val connection = URL("$AnalyticsOrigin/v1/mobile/events").openConnection() as HttpURLConnection
            try {
                connection.requestMethod = "POST"
                connection.connectTimeout = 5_000
                connection.readTimeout = 8_000
                connection.doOutput = true
                connection.setRequestProperty("Accept", "application/json")
                connection.setRequestProperty("Content-Type", "application/json")
                connection.setRequestProperty("Authorization", "Bearer ${session.accessToken}")
                connection.outputStream.use { it.write(payload.toString().toByteArray(Charsets.UTF_8)) }
                // Reading responseCode sends the request and waits for the status within the
                // timeouts set above.
                val status = connection.responseCode
                if (status in 200..299) return MobileEventDeliveryDecision.ACCEPTED
                if (status == 401) {
                    if (attempt != 0) return MobileEventDeliveryDecision.RETRY
                    // The cached token was rejected: drop it and register again before the second attempt.
                    registration.preferences.edit().remove("access_token").commit()
                    session = try {
                        registration.register()
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Throwable) {
                        enqueueRegistrationFailure(e)
                        return MobileEventDeliveryDecision.RETRY
                    }
                    continue
                }
                // errorStream can be null, and the parser then gets an empty string. The body is
                // cut to 4096 characters before parsing.
                val responseJson = connection.errorStream?.use { stream -> BufferedReader(stream.reader()).use { reader -> reader.readText().take(4096) } }
                val (apiError, _) = parseMobileApiError(responseJson.orEmpty())
                return MobileEventDeliveryPolicy.classify(apiError, status)
            } finally {
                // Runs on every exit from the try, including continue, so each attempt closes its
                // own connection.
                connection.disconnect()
            }
        }
        return MobileEventDeliveryDecision.RETRY
    }

    /**
     * Sends a reduced request keyed by installationId. The getString and getInt keys are ones that
     * buildEvent always writes. Fields such as sessionId, functional and the optional device
     * details are not forwarded.
     */
    private suspend fun sendBootstrap(payload: JSONObject): MobileEventDeliveryDecision {
        val request = JSONObject()
            .put("installationId", registration.installationId())
            .put("eventId", payload.getString("eventId"))
            .put("eventName", payload.getString("eventName"))
            .put("occurredAt", payload.getString("occurredAt"))
            .put("appVersion", payload.getInt("appVersion"))
            .put("androidVersion", payload.getInt("androidVersion"))
            .put("locale", payload.getString("locale"))
        // copyIfPresent renames keys for this endpoint, for example distributionChannel becomes
        // distribution and diagnosticStage becomes diagnostic_stage.
        payload.copyIfPresent(request, "distributionChannel", "distribution")
        payload.copyIfPresent(request, "transport", "network")
        payload.copyIfPresent(request, "networkValidated", "validated")
        payload.copyIfPresent(request, "exact_error", "exact_error")
        payload.copyIfPresent(request, "source_exception", "source_exception")
        payload.copyIfPresent(request, "message", "message")
        payload.copyIfPresent(request, "diagnosticStage", "diagnostic_stage")
        payload.copyIfPresent(request, "diagnosticId", "diagnostic_id")
        val connection = URL("$AnalyticsOrigin/v1/mobile/bootstrap-events").openConnection() as HttpURLConnection
        return try {
            connection.requestMethod = "POST"
            connection.connectTimeout = 5_000
            connection.readTimeout = 8_000
            connection.doOutput = true
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(request.toString().toByteArray(Charsets.UTF_8)) }
            val status = connection.responseCode
            // There is no token here, so a 401 goes to classify like any other status.
            if (status in 200..299) MobileEventDeliveryDecision.ACCEPTED else {
                val responseJson = connection.errorStream?.use { stream -> BufferedReader(stream.reader()).use { reader -> reader.readText().take(4096) } }
                val (apiError, _) = parseMobileApiError(responseJson.orEmpty())
                MobileEventDeliveryPolicy.classify(apiError, status)
            }
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Invalid optional inputs are dropped rather than rejected, so the method always returns a
     * payload. Device and network detail beyond transport and validation is added only when
     * optional analytics is enabled.
     */
    fun buildEvent(
        event: MobileEvent,
        locationCode: String?,
        errorCode: MobileErrorCode?,
        stage: MobileDiagnosticStage?,
        durationMs: Long?,
        diagnosticId: String?,
        planCode: String? = null,
        paymentStatus: PaymentFunnelStatus? = null,
        functional: Boolean,
        cause: Throwable? = null,
        rawExact: String? = null,
        rawSource: String? = null,
        rawMessage: String? = null,
        eventId: String? = null,
    ): JSONObject {
        // A stable caller-supplied id survives only if it matches UUID_REGEX. For example, "abc"
        // is replaced with a random UUID. removeQueuedEvent matches queue items by this id.
        val resolvedEventId = eventId?.takeIf { UUID_REGEX.matches(it) } ?: UUID.randomUUID().toString()
        val androidVersion = Build.VERSION.SDK_INT
        // Capped at 16 characters. A short tag such as en-US passes unchanged.
        val locale = Locale.getDefault().toLanguageTag().take(16)
        // Any exception from the installer lookup yields null, which is reported as DIRECT.
        // Devices older than API 30 (R) use the deprecated call.
        val installer = runCatching {
            if (androidVersion >= Build.VERSION_CODES.R) {
                appContext.packageManager.getInstallSourceInfo(appContext.packageName).installingPackageName
            } else @Suppress("DEPRECATION") appContext.packageManager.getInstallerPackageName(appContext.packageName)
        }.getOrNull()
        val json = JSONObject()
            .put("eventId", resolvedEventId)
            .put("eventName", event.wireName)
            .put("appVersion", 10)
            .put("androidVersion", androidVersion)
            .put("locale", locale)
            .put("functional", functional)
            .put("sessionId", PROCESS_SESSION_ID)
            .put("distributionChannel", when (installer) {
                "com.android.vending" -> "GOOGLE_PLAY"
                null -> "DIRECT"
                else -> "OTHER"
            })
            .put("occurredAt", Instant.now().toString())
        // Without an active network or its capabilities, the transport and networkValidated keys
        // are omitted. Wi-Fi is checked first, so a network that has both Wi-Fi and cellular
        // reports WIFI.
        val network = appContext.getSystemService(ConnectivityManager::class.java)
        val capabilities = network?.activeNetwork?.let { network.getNetworkCapabilities(it) }
        if (capabilities != null) {
            json.put(
                "transport",
                when {
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "WIFI"
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "MOBILE"
                    else -> "OTHER"
                },
            )
            json.put(
                "networkValidated",
                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED),
            )
            // Metered and roaming are the negations of the NOT_METERED and NOT_ROAMING
            // capabilities.
            if (preferences.getBoolean("optional_analytics_enabled_v1", false)) {
                json.put("networkMetered", !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED))
                json.put("networkRoaming", !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING))
            }
        }
        if (preferences.getBoolean("optional_analytics_enabled_v1", false)) {
            json.put("manufacturer", safeDeviceValue(Build.MANUFACTURER, 80))
            json.put("model", safeDeviceValue(Build.MODEL, 120))
            appContext.getSystemService(PowerManager::class.java)?.let { powerManager ->
                json.put("batterySaverEnabled", powerManager.isPowerSaveMode)
                json.put(
                    "batteryOptimizationIgnored",
                    powerManager.isIgnoringBatteryOptimizations(appContext.packageName),
                )
            }
            json.put(
                "notificationPermission",
                when {
                    // POST_NOTIFICATIONS is a runtime permission only from API 33 (Tiramisu), so
                    // older releases report NOT_REQUIRED.
                    Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU -> "NOT_REQUIRED"
                    appContext.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
                        PackageManager.PERMISSION_GRANTED -> "GRANTED"
                    else -> "DENIED"
                },
            )
        }
        // Only exactly two uppercase letters are kept: DE is kept, while de and DEU are omitted.
        locationCode?.takeIf { it.matches(Regex("^[A-Z]{2}$")) }?.let { json.put("locationCode", it) }
        errorCode?.let { json.put("errorCode", it.name) }
        stage?.let { json.put("diagnosticStage", it.name) }
        // Clamped to the range of zero to one day: -5 becomes 0, and 90,000,000 becomes
        // 86,400,000.
        durationMs?.let { json.put("durationMs", it.coerceIn(0L, 86_400_000L)) }
        diagnosticId?.takeIf { UUID_REGEX.matches(it) }?.let { json.put("diagnosticId", it) }
        // A plan code is 1 to 40 characters: lowercase letters, digits and hyphens, and it must
        // not start with a hyphen.
        planCode?.takeIf { it matches PLAN_CODE_REGEX }?.let { json.put("planCode", it) }
        paymentStatus?.let { json.put("paymentStatus", it.name) }
        // Each sanitized field is written only when the sanitizer returns a non-null value for it.
        val diagnostic = MobileDiagnosticSanitizer.sanitize(
            errorCode,
            cause,
            rawExact,
            rawSource,
            rawMessage,
        )
        diagnostic.exactError?.let { json.put("exact_error", it) }
        diagnostic.sourceException?.let { json.put("source_exception", it) }
        diagnostic.message?.let { json.put("message", it) }
        return json
    }

    /**
     * A missing key reads as an empty array. Unparseable stored text also yields an empty array,
     * which replaces it on the next write. Callers hold QUEUE_LOCK around each read and its later
     * write.
     */
    fun readQueue(key: String): JSONArray = runCatching {
        JSONArray(preferences.getString(key, "[]"))
    }.getOrDefault(JSONArray())

    /**
     * compareAndSet lets only one flusher run per queue, and a call made while one is running
     * returns at once. The recheck in finally picks up events queued after the flusher's last
     * empty read but before the flag was cleared.
     */
    fun scheduleFlush(bootstrap: Boolean) {
        val running = if (bootstrap) BOOTSTRAP_FLUSH_RUNNING else EVENT_FLUSH_RUNNING
        val queueKey = if (bootstrap) "mobile_bootstrap_event_queue_v1" else "mobile_event_queue_v1"
        if (!running.compareAndSet(false, true)) return
        Application.getCoroutineScope().launch(Dispatchers.IO) {
            try {
                flushDurably(queueKey)
            } finally {
                // The flag is cleared before the recheck, so the recursive call can claim it.
                running.set(false)
                if (synchronized(QUEUE_LOCK) { readQueue(queueKey).length() > 0 }) scheduleFlush(bootstrap)
            }
        }
    }

    /**
     * Runs until the queue is empty. A retried head item blocks the items behind it. An item is
     * removed only after a decision, so if the process dies mid-send, that item is sent again.
     */
    private suspend fun flushDurably(queueKey: String) {
        var retryAttempt = 0
        while (true) {
            val item = synchronized(QUEUE_LOCK) { readQueue(queueKey).optJSONObject(0) } ?: return
            // runCatching also catches CancellationException, so it is rethrown to let the
            // coroutine stop.
            val decision = runCatching { send(item) }.getOrElse {
                if (it is CancellationException) throw it
                MobileEventDeliveryDecision.RETRY
            }
            when (decision) {
                MobileEventDeliveryDecision.ACCEPTED -> {
                    retryAttempt = 0
                    removeQueuedEvent(item, queueKey, retain = false)
                }
                MobileEventDeliveryDecision.QUARANTINE_INVALID_SCHEMA -> {
                    retryAttempt = 0
                    removeQueuedEvent(item, queueKey, retain = true)
                }
                MobileEventDeliveryDecision.RETRY -> {
                    // The first retry waits 2,000 ms, the second 4,000 ms and the fifth 32,000 ms.
                    // From the sixth retry on, 64,000 ms is capped at 60,000 ms.
                    retryAttempt++
                    // Exponential backoff, capped at one minute.
                    delay((RETRY_BASE_MS shl retryAttempt.coerceIn(0, 6)).coerceAtMost(RETRY_MAX_MS))
                }
            }
        }
    }

    /**
     * Removes the item only if it is still at the head. If appendBounded evicted it during the
     * send, nothing changes and the flush loop reads the new head.
     */
    fun removeQueuedEvent(item: JSONObject, queueKey: String, retain: Boolean) {
        synchronized(QUEUE_LOCK) {
            val queue = readQueue(queueKey)
            if (queue.optJSONObject(0)?.optString("eventId") != item.optString("eventId")) return
            queue.remove(0)
            val editor = preferences.edit().putString(queueKey, queue.toString())
            if (retain) {
                val quarantine = runCatching { JSONArray(preferences.getString("mobile_event_quarantine_v1", "[]")) }
                    .getOrDefault(JSONArray())
                // Drops the oldest entries first, so the quarantine holds at most 32 entries once
                // this item is added.
                while (quarantine.length() >= 32) quarantine.remove(0)
                quarantine.put(item)
                editor.putString("mobile_event_quarantine_v1", quarantine.toString())
            }
            editor.commit()
        }
    }

    private fun JSONObject.copyIfPresent(target: JSONObject, sourceKey: String, targetKey: String) {
        // Keys holding JSON null are skipped as well as absent ones.
        if (has(sourceKey) && !isNull(sourceKey)) target.put(targetKey, get(sourceKey))
    }

    companion object {
        /**
         * Base and ceiling for the retry delay in flushDurably.
         */
        const val RETRY_BASE_MS = 1_000L
        const val RETRY_MAX_MS = 60_000L
        // The analytics origin; the svyazora.analytics.origin system property replaces it.
        val AnalyticsOrigin: String
            get() = System.getProperty("svyazora.analytics.origin") ?: "https://analytics.example/rustore-api"
        /**
         * Generated once when the companion object initializes, so every event from one process
         * carries the same session id.
         */
        val PROCESS_SESSION_ID: String = UUID.randomUUID().toString()
        val PLAN_CODE_REGEX = Regex("^[a-z0-9][a-z0-9-]{0,39}$")
        /**
         * Accepts UUID versions 1 to 5 with the standard variant. Random UUIDs from java.util.UUID
         * are version 4, so they always match.
         */
        val UUID_REGEX = Regex(
            "^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[1-5][0-9a-fA-F]{3}-" +
                "[89abAB][0-9a-fA-F]{3}-[0-9a-fA-F]{12}$",
        )
        /**
         * Compared against MobileEvent wire names in both track and send.
         */
        val BOOTSTRAP_EVENTS = setOf("app_started", "app_bootstrap_failed", "registration_failed")
        /**
         * One JVM-wide monitor for every queue read-modify-write across all instances. It does not
         * coordinate separate processes.
         */
        val QUEUE_LOCK = Any()
        val EVENT_FLUSH_RUNNING = AtomicBoolean(false)
        val BOOTSTRAP_FLUSH_RUNNING = AtomicBoolean(false)

        /**
         * Mutates the queue in place, and the caller persists it. An oversized array is first
         * trimmed by lowest priority. When the queue is full, equal priority replaces the victim:
         * a lowest priority of 1 with an incoming priority of 1 evicts the victim, while an
         * incoming priority of 0 is refused with false.
         */
        fun appendBounded(queue: JSONArray, payload: JSONObject, capacity: Int): Boolean {
            while (queue.length() > capacity) queue.remove(MobileEventQueuePolicy.lowestPriorityIndex(queue))
            if (queue.length() == capacity) {
                val incomingPriority = MobileEventQueuePolicy.priority(payload)
                val victimIndex = MobileEventQueuePolicy.lowestPriorityIndex(queue)
                val victimPriority = MobileEventQueuePolicy.priority(queue.optJSONObject(victimIndex))
                if (incomingPriority < victimPriority) return false
                queue.remove(victimIndex)
            }
            queue.put(payload)
            return true
        }

        fun safeDeviceValue(value: String?, maxLength: Int): String {
            val sanitized = (value ?: "")
                .replace(Regex("[\\p{Cc}\\p{Cf}]"), " ")
                .trim()
                .ifEmpty { "unknown" }
            return sanitized.take(maxLength)
        }

        /**
         * Walks the cause chain until a null cause. Any GeneralSecurityException, or any class
         * name containing KeyStore or Attestation in any case, selects ATTESTATION_FAILED.
         */
        fun registrationErrorCode(cause: Throwable): MobileErrorCode = if (generateSequence(cause) { it.cause }.any {
            it is GeneralSecurityException ||
                it.javaClass.name.contains("KeyStore", ignoreCase = true) ||
                it.javaClass.name.contains("Attestation", ignoreCase = true)
        }) MobileErrorCode.ATTESTATION_FAILED else MobileErrorCode.SESSION_FAILED
    }
}
