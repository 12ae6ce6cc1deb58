// Stand-in for the service API and the analytics API, which can't be reached here: one small
// in-memory HTTP server on 127.0.0.1 (JDK HttpServer) doing the real work: registration challenges
// with one-time nonces and a checked basic-proof signature, bearer tokens, locations, access and
// trial state from the real clock, devices, tunnel health, support reports and event schema checks.
// There is no paid state. Point the app at it with the svyazora.api.origin and
// svyazora.analytics.origin system properties, both set to origin.
package org.amnezia.awg.standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyFactory
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.time.Instant
import java.util.Base64
import java.util.Collections
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class MobileServiceStandIn(port: Int = 0, private val trialSeconds: Long = 3 * 86_400L) {
    private class Installation(var trialStartsAt: Instant? = null, var trialEndsAt: Instant? = null)
    private class Device(val installationId: String, val connection: String = "ACTIVE")
    private class HttpError(val status: Int, val code: String) : Exception(code)

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val random = SecureRandom()
    private val challenges = HashMap<String, Pair<String, String>>()
    private val installations = HashMap<String, Installation>()
    private val tokens = HashMap<String, String>()
    private val devices = HashMap<String, Device>()
    val events: MutableList<JSONObject> = Collections.synchronizedList(ArrayList())
    val bootstrapEvents: MutableList<JSONObject> = Collections.synchronizedList(ArrayList())
    val reports: MutableList<JSONObject> = Collections.synchronizedList(ArrayList())
    val origin: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange -> handle(exchange) }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val (status, body) = try {
            val text = exchange.requestBody.bufferedReader().readText()
            200 to synchronized(this) { route(exchange, if (text.isBlank()) JSONObject() else JSONObject(text)) }
        } catch (e: HttpError) {
            e.status to JSONObject().put("error", e.code).put("message", "request refused: ${e.code}")
        } catch (e: org.json.JSONException) {
            400 to JSONObject().put("error", "invalid_json").put("message", e.message)
        }
        val bytes = body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun route(exchange: HttpExchange, body: JSONObject): JSONObject {
        val method = exchange.requestMethod
        val path = exchange.requestURI.path
        val query = exchange.requestURI.query.orEmpty()
        return when {
            method == "POST" && path == "/v1/mobile/registration/challenge" -> challenge(body)
            method == "POST" && path == "/v1/mobile/registration" -> register(body)
            method == "POST" && path == "/v1/mobile/bootstrap-events" -> {
                requireFields(body, "installationId", "eventId", "eventName", "occurredAt", "appVersion", "androidVersion", "locale")
                record(bootstrapEvents, body)
            }
            else -> {
                val installationId = tokens[exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")]
                    ?: throw HttpError(401, "invalid_token")
                authorized(method, path, query, body, installationId)
            }
        }
    }

    private fun authorized(method: String, path: String, query: String, body: JSONObject, installationId: String): JSONObject {
        val installation = installations.getValue(installationId)
        val deviceId = path.removePrefix("/v1/mobile/devices/").substringBefore('/')
        val device = devices[deviceId]?.takeIf { it.installationId == installationId }
        return when {
            method == "GET" && path == "/v1/mobile/locations" -> JSONObject().put("locations", JSONArray(LOCATIONS.map {
                JSONObject().put("code", it[0]).put("name", it[1]).put("available", it[2] == "1").put("recommended", it[3] == "1")
            }))
            method == "GET" && path == "/v1/mobile/access-status" -> accessStatus(installation)
            method == "POST" && path == "/v1/mobile/devices" -> provision(body.optString("locationCode"), installationId, installation)
            method == "GET" && path == "/v1/mobile/devices/connect-status" -> {
                val known = devices[query.substringAfter("deviceId=", "")]?.takeIf { it.installationId == installationId }
                if (known == null) JSONObject().put("connection", "NOT_REQUESTED").put("deviceId", JSONObject.NULL)
                else JSONObject().put("connection", known.connection).put("deviceId", query.substringAfter("deviceId="))
            }
            method == "POST" && path.endsWith("/tunnel-health") -> tunnelHealth(device, installation)
            method == "POST" && path == "/v1/mobile/support-reports" -> {
                if (body.optString("name").isBlank() || body.optString("server").isBlank()) throw HttpError(400, "invalid_report")
                val reportId = UUID.randomUUID().toString()
                reports.add(JSONObject(body.toString()).put("reportId", reportId))
                JSONObject().put("reportId", reportId)
            }
            method == "POST" && path == "/v1/mobile/events" -> {
                requireFields(body, "eventId", "eventName", "occurredAt", "appVersion", "androidVersion", "locale", "functional", "sessionId")
                record(events, body)
            }
            else -> throw HttpError(404, "not_found")
        }
    }

    private fun challenge(body: JSONObject): JSONObject {
        requireFields(body, "installationId", "appVersion", "locale")
        val challengeId = UUID.randomUUID().toString()
        val nonce = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32).also(random::nextBytes))
        challenges[challengeId] = body.getString("installationId") to nonce
        return JSONObject().put("challengeId", challengeId).put("nonce", nonce)
    }

    // The nonce is used up only by a registration that is accepted.
    private fun register(body: JSONObject): JSONObject {
        requireFields(body, "installationId", "appVersion", "challengeId", "nonce", "deviceBindingId")
        val installationId = body.getString("installationId")
        val (challengedInstallation, nonce) = challenges[body.getString("challengeId")] ?: throw HttpError(401, "invalid_challenge")
        if (challengedInstallation != installationId || nonce != body.getString("nonce")) throw HttpError(401, "invalid_challenge")
        // Hardware attestation chains can't be checked here; only the basic proof is verified.
        if (body.optString("attestationMode") != "BASIC_FALLBACK" || !basicProofValid(body)) {
            throw HttpError(401, "integrity_verification_failed")
        }
        challenges.remove(body.getString("challengeId"))
        installations.getOrPut(installationId) { Installation() }
        val token = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32).also(random::nextBytes))
        tokens[token] = installationId
        return JSONObject().put("accessToken", token)
    }

    private fun basicProofValid(body: JSONObject): Boolean = runCatching {
        val decoder = Base64.getUrlDecoder()
        val key = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(decoder.decode(body.getString("proofPublicKey"))))
        val payload = listOf(
            "svyazora-mobile-v1", "com.svyazora.vpn", body.getString("challengeId"), body.getString("nonce"),
            body.getString("installationId"), body.get("appVersion").toString(), body.getString("deviceBindingId"),
        ).joinToString("\n")
        Signature.getInstance("SHA256withECDSA").run {
            initVerify(key)
            update(payload.toByteArray())
            verify(decoder.decode(body.getString("proofSignature")))
        }
    }.getOrDefault(false)

    private fun state(installation: Installation): String {
        val ends = installation.trialEndsAt ?: return "TRIAL_PENDING"
        return if (Instant.now().isAfter(ends)) "TRIAL_EXPIRED" else "TRIAL_ACTIVE"
    }

    private fun accessStatus(installation: Installation): JSONObject {
        val remaining = installation.trialEndsAt?.let { maxOf(0L, it.epochSecond - Instant.now().epochSecond) }
        return JSONObject().put("state", state(installation)).put("termsAccepted", installation.trialStartsAt != null)
            .put("trialStartsAt", installation.trialStartsAt?.toString() ?: JSONObject.NULL)
            .put("trialEndsAt", installation.trialEndsAt?.toString() ?: JSONObject.NULL)
            .put("remainingSeconds", remaining ?: JSONObject.NULL)
    }

    private fun provision(locationCode: String, installationId: String, installation: Installation): JSONObject {
        if (state(installation) == "TRIAL_EXPIRED") throw HttpError(403, "trial_expired")
        LOCATIONS.firstOrNull { it[0] == locationCode && it[2] == "1" } ?: throw HttpError(400, "location_unavailable")
        val deviceId = UUID.randomUUID().toString()
        devices[deviceId] = Device(installationId)
        val amnezia = JSONObject().put("Jc", "4").put("Jmin", "40").put("Jmax", "70").put("S1", "0").put("S2", "0")
        for (header in 1..4) amnezia.put("H$header", (1 + random.nextInt(Int.MAX_VALUE - 1)).toString())
        // The endpoint host sits under the reserved .invalid domain, which never resolves. The
        // private key, server public key and preshared key are three independent random 32-byte
        // values, not matching key pairs. A tunnel built from this reply could therefore never
        // complete a handshake with a real server; it only has to pass the stub Config and Key
        // checks.
        return JSONObject().put("deviceId", deviceId).put("privateKey", key()).put(
            "tunnel",
            JSONObject().put("vpnAddress", "10.66.${random.nextInt(250)}.${2 + random.nextInt(250)}/32")
                .put("serverPublicKey", key()).put("presharedKey", key())
                .put("endpoint", "${locationCode.lowercase()}.vpn.invalid:51820")
                .put("dns", JSONArray(listOf("1.1.1.1"))).put("mtu", 1280).put("persistentKeepalive", 25)
                .put("amnezia", amnezia),
        )
    }

    // The first health check of an installation starts its trial; an ended trial is refused.
    private fun tunnelHealth(device: Device?, installation: Installation): JSONObject {
        val started = System.nanoTime()
        if (device == null) throw HttpError(404, "device_not_found")
        if (state(installation) == "TRIAL_EXPIRED") throw HttpError(403, "trial_expired")
        val activated = installation.trialStartsAt == null
        if (activated) {
            installation.trialStartsAt = Instant.now()
            installation.trialEndsAt = installation.trialStartsAt!!.plusSeconds(trialSeconds)
        }
        return JSONObject().put("state", state(installation)).put("trialActivated", activated)
            .put("trialStartsAt", installation.trialStartsAt.toString()).put("trialEndsAt", installation.trialEndsAt.toString())
            .put("responseTimeMs", (System.nanoTime() - started) / 1_000_000)
    }

    // An event id already recorded is accepted again without a second copy.
    private fun record(target: MutableList<JSONObject>, event: JSONObject): JSONObject {
        if (target.none { it.getString("eventId") == event.getString("eventId") }) target.add(event)
        return JSONObject().put("accepted", true)
    }

    private fun requireFields(body: JSONObject, vararg names: String) {
        if (names.any { !body.has(it) || body.isNull(it) }) {
            throw HttpError(400, if ("eventId" in names) "invalid_event_schema" else "invalid_request")
        }
    }

    private fun key() = Base64.getEncoder().encodeToString(ByteArray(32).also(random::nextBytes))

    private companion object {
        // code, name, available, recommended
        val LOCATIONS = listOf(
            listOf("NL", "Netherlands", "1", "1"),
            listOf("DE", "Germany", "1", "0"),
            listOf("FI", "Finland", "0", "0"),
        )
    }
}
