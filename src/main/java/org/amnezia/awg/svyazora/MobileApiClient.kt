/*
 * Wraps the mobile service's JSON HTTP API for locations, access status, device provisioning,
 * tunnel health and support reports. Every public network call goes through call(), which runs
 * request() on the IO dispatcher with a bearer token from the registration repository, retries
 * once after a 401, and throws MobileApiException for a non-2xx reply. accessStatus, provision,
 * completeCanaryTunnelHealth and reportCanaryProblem pass their work through mapFailure(), so
 * callers see a MobileConnectionException with a method-specific code and stage. loadLocations
 * instead returns its failure next to cached data. The svyazora_device preferences hold the
 * installed device id, written by markInstalled, and the last location response that loaded.
 */
package org.amnezia.awg.svyazora

import android.content.Context
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The API code and message of an error body such as {"error":"trial_expired","message":"..."};
 * blank or unparsable text gives (null, null).
 */
fun parseMobileApiError(body: String): Pair<String?, String?> {
    // optString gives an empty string for a missing key, and takeIf turns that, like a
    // whitespace-only value, into null. For example {"error":"x"} gives ("x", null).
    val json = runCatching { JSONObject(body) }.getOrNull() ?: return null to null
    return json.optString("error").takeIf { it.isNotBlank() } to json.optString("message").takeIf { it.isNotBlank() }
}

// The service API: every request carries the registration's bearer token.
internal class MobileApiClient(context: Context) {
    /**
     * Supplies the bearer token through register(); call() also edits its preferences directly to
     * drop a rejected token.
     */
    private val registration = MobileRegistrationRepository(context.applicationContext)
    /**
     * Opened from the application context under a fixed name, so every MobileApiClient shares this
     * store. markInstalled and clearLocalDeviceState commit synchronously, while the location
     * cache uses apply.
     */
    private val preferences = context.applicationContext.getSharedPreferences("svyazora_device", Context.MODE_PRIVATE)

    // A failure returns the last locations that loaded, kept on the device, with the failure.
    suspend fun loadLocations(): MobileLocationLoadResult = try {
        val body = call("GET", "/v1/mobile/locations", null)
        // The whole response text is stored so that parseLocations can read it back when a later
        // load fails.
        preferences.edit().putString(CachedLocationsKey, body.toString()).apply()
        MobileLocationLoadResult(parseLocations(body), null)
    } catch (e: CancellationException) {
        // Rethrown before the general catch so that a cancelled coroutine is not reported as a
        // fetch failure with cached data.
        throw e
    } catch (e: Exception) {
        // With nothing cached, the !! throws inside runCatching, as unparsable text does, and the
        // list falls back to empty. The failure is reported either way.
        val cached = runCatching { parseLocations(JSONObject(preferences.getString(CachedLocationsKey, null)!!)) }
        MobileLocationLoadResult(
            cached.getOrDefault(emptyList()),
            failure(e, MobileErrorCode.LOCATION_FETCH_FAILED, MobileDiagnosticStage.LOCATION_LOAD),
        )
    }

    /**
     * A missing state fails the call, while a missing termsAccepted reads as false. A missing or
     * JSON-null trial date or remainingSeconds gives null.
     */
    suspend fun accessStatus(): MobileAccessStatus = mapFailure(MobileErrorCode.ACCESS_STATUS_FETCH_FAILED, MobileDiagnosticStage.ACCESS_STATUS) {
        val body = call("GET", "/v1/mobile/access-status", null)
        MobileAccessStatus(
            body.getString("state"),
            body.optBoolean("termsAccepted"),
            body.optStringOrNull("trialStartsAt"),
            body.optStringOrNull("trialEndsAt"),
            if (body.isNull("remainingSeconds")) null else body.getLong("remainingSeconds"),
        )
    }

    // The server's view of the installed device; a device it doesn't know is NOT_REQUESTED.
    suspend fun connectStatus(): MobileConnectStatus {
        // With no installed device the request is still sent, with an empty deviceId. This call is
        // not wrapped in mapFailure, so callers get the raw MobileApiException or I/O error.
        val deviceId = preferences.getString(InstalledDeviceKey, null) ?: ""
        val body = call("GET", "/v1/mobile/devices/connect-status?deviceId=$deviceId", null)
        return MobileConnectStatus(body.getString("connection"), body.optStringOrNull("deviceId"))
    }

    /**
     * The returned deviceId is not stored here. A caller must pass it to markInstalled before
     * completeCanaryTunnelHealth or reportCanaryProblem can use it.
     */
    suspend fun provision(locationCode: String): ProvisionedMobileDevice =
        mapFailure(MobileErrorCode.PROFILE_PROVISION_FAILED, MobileDiagnosticStage.PROVISION_REQUEST) {
            // Any missing field throws JSONException, which mapFailure reports as
            // PROFILE_PROVISION_FAILED unless failure() picks a more specific code.
            val body = call("POST", "/v1/mobile/devices", JSONObject().put("locationCode", locationCode))
            val tunnel = body.getJSONObject("tunnel")
            val dns = tunnel.getJSONArray("dns")
            // Whatever keys the amnezia object holds are kept, each one read with getString.
            val amnezia = tunnel.getJSONObject("amnezia")
            ProvisionedMobileDevice(
                body.getString("deviceId"),
                body.getString("privateKey"),
                MobileTunnelParameters(
                    tunnel.getString("vpnAddress"),
                    tunnel.getString("serverPublicKey"),
                    tunnel.getString("presharedKey"),
                    tunnel.getString("endpoint"),
                    List(dns.length()) { dns.getString(it) },
                    tunnel.getInt("mtu"),
                    tunnel.getInt("persistentKeepalive"),
                    amnezia.keys().asSequence().associateWith { amnezia.getString(it) },
                ),
            )
        }

    suspend fun completeCanaryTunnelHealth(): CanaryTunnelHealth =
        mapFailure(MobileErrorCode.HANDSHAKE_FAILED, MobileDiagnosticStage.TUNNEL_HEALTH) {
            // error() throws IllegalStateException, which mapFailure reports as HANDSHAKE_FAILED.
            // Calling this before markInstalled therefore fails without sending a request.
            val deviceId = preferences.getString(InstalledDeviceKey, null) ?: error("no device is installed")
            // An empty object is still sent as a JSON body with Content-Type, because request()
            // skips the output stream only for a null body.
            val body = call("POST", "/v1/mobile/devices/$deviceId/tunnel-health", JSONObject())
            CanaryTunnelHealth(
                body.getString("state"),
                body.getBoolean("trialActivated"),
                body.getString("trialStartsAt"),
                body.getString("trialEndsAt"),
                body.getLong("responseTimeMs"),
            )
        }

    // Returns the server's report id.
    suspend fun reportCanaryProblem(name: String, server: String, extra: String?, lastConnectionError: String?): String =
        mapFailure(MobileErrorCode.SUPPORT_SUBMIT_FAILED, MobileDiagnosticStage.MAIN_UI) {
            // Absent values are sent as explicit JSON nulls, because JSONObject.put with a null
            // value removes the key instead.
            val report = JSONObject().put("name", name).put("server", server)
                .put("extra", extra ?: JSONObject.NULL).put("lastConnectionError", lastConnectionError ?: JSONObject.NULL)
                .put("deviceId", preferences.getString(InstalledDeviceKey, null) ?: JSONObject.NULL)
            call("POST", "/v1/mobile/support-reports", report).getString("reportId")
        }

    fun markInstalled(deviceId: String) {
        // commit() writes synchronously, so the id is stored before any following request reads
        // it.
        preferences.edit().putString(InstalledDeviceKey, deviceId).commit()
    }

    fun clearLocalDeviceState() {
        // Only the device id is removed; the cached locations stay.
        preferences.edit().remove(InstalledDeviceKey).commit()
    }

    /**
     * Errors that are not Exceptions are not caught and pass through unchanged.
     */
    private suspend fun <T> mapFailure(code: MobileErrorCode, stage: MobileDiagnosticStage, block: suspend () -> T): T =
        try {
            block()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            throw failure(e, code, stage)
        }

    /**
     * The checks run in order. An existing MobileConnectionException keeps its own code, a socket
     * timeout becomes API_TIMEOUT, and a server trial_expired becomes TRIAL_LIMIT_REACHED. Only
     * other errors get the caller's code. For example, a 403 with {"error":"trial_expired"} during
     * provision gives TRIAL_LIMIT_REACHED, not PROFILE_PROVISION_FAILED.
     */
    private fun failure(e: Exception, code: MobileErrorCode, stage: MobileDiagnosticStage) = when {
        e is MobileConnectionException -> e
        e is SocketTimeoutException -> MobileConnectionException(MobileErrorCode.API_TIMEOUT, e, stage)
        e is MobileApiException && e.apiCode == "trial_expired" -> MobileConnectionException(MobileErrorCode.TRIAL_LIMIT_REACHED, e, stage)
        else -> MobileConnectionException(code, e, stage)
    }

    // A 401 drops the cached token and registers once more, as MobileAnalyticsClient.send does.
    private suspend fun call(method: String, path: String, body: JSONObject?): JSONObject = withContext(Dispatchers.IO) {
        // Only a 401 triggers the single retry. A second 401 falls through to the error below.
        var (status, response) = request(method, path, body, registration.register().accessToken)
        if (status == 401) {
            registration.preferences.edit().remove("access_token").commit()
            val retried = request(method, path, body, registration.register().accessToken)
            status = retried.first
            response = retried.second
        }
        // For example, a 409 with {"error":"x"} throws MobileApiException with apiCode "x", status
        // 409 and a null message.
        if (status !in 200..299) {
            val (apiCode, message) = parseMobileApiError(response)
            throw MobileApiException(apiCode, status, message)
        }
        // A 2xx body that is not a JSON object, an empty one included, throws JSONException here.
        JSONObject(response)
    }

    private fun request(method: String, path: String, body: JSONObject?, accessToken: String): Pair<Int, String> {
        val connection = URL("${MobileRegistrationRepository.ApiOrigin}$path").openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            // Up to 8 s to connect and 12 s per read. Exceeding either throws
            // SocketTimeoutException, which failure() maps to API_TIMEOUT.
            connection.connectTimeout = 8_000
            connection.readTimeout = 12_000
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("Authorization", "Bearer $accessToken")
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                // toByteArray() encodes as UTF-8. use closes the stream before responseCode is
                // read.
                connection.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            // Blocks until the status line arrives; a connection failure throws here.
            val status = connection.responseCode
            // For 4xx and 5xx responses the body is only on errorStream. errorStream can be null,
            // which orEmpty turns into an empty body.
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            return status to stream?.bufferedReader()?.use { it.readText() }.orEmpty()
        } finally {
            // Runs on every path, thrown timeouts included.
            connection.disconnect()
        }
    }

    /**
     * Every field of every entry is required, so one malformed entry fails the whole list.
     */
    private fun parseLocations(body: JSONObject): List<MobileLocation> {
        val items = body.getJSONArray("locations")
        return List(items.length()) {
            val item = items.getJSONObject(it)
            MobileLocation(item.getString("code"), item.getString("name"), item.getBoolean("available"), item.getBoolean("recommended"))
        }
    }

    /**
     * isNull is true for a missing key and for an explicit JSON null, so both give null.
     */
    private fun JSONObject.optStringOrNull(key: String): String? = if (isNull(key)) null else getString(key)

    companion object {
        private const val InstalledDeviceKey = "installed_device_id"
        private const val CachedLocationsKey = "cached_locations_v1"
    }
}
