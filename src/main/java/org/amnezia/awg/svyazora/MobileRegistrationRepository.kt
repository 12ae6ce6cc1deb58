/*
 * Registers the app installation with a mobile API and caches the access token it returns in
 * private shared preferences. register runs under a mutex shared by all instances. It returns the
 * cached token when the binding flag is set. Otherwise it requests a challenge, builds a
 * newline-joined proof payload, signs it with a freshly generated Android Keystore attestation
 * key, and posts the registration. When ReleaseAttestationConfig is blank, an attestation failure
 * or a 401 integrity rejection falls back to a basic proof from BasicRegistrationProof.
 * installationId creates and persists a random identifier on first use.
 */
package org.amnezia.awg.svyazora

import android.content.Context
import android.content.SharedPreferences
import android.provider.Settings
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.util.Locale

/**
 * Holds no state of its own beyond preferences; the mutex and the installation id lock live in the
 * companion, so separate instances still serialize.
 */
internal class MobileRegistrationRepository(private val context: Context) {
  val preferences = context.getSharedPreferences(PreferencesName, Context.MODE_PRIVATE)

  suspend fun register(): MobileRegistration = registrationMutex.withLock {
    // The cache is used only when the flag is set and both the installation id and the token are
    // stored; if either is missing, registration runs again.
    val registeredToken = if (preferences.getBoolean(DeviceBindingRegisteredKey, false)) {
      preferences.getString(InstallationIdKey, null)?.let { installationId ->
        preferences.getString(AccessTokenKey, null)?.let { accessToken ->
          MobileRegistration(installationId, accessToken)
        }
      }
    } else {
      null
    }
    if (registeredToken != null) return@withLock registeredToken
    val installationId = installationId()
    // Tags of 16 characters or fewer pass unchanged, e.g. "en-US".
    val locale = Locale.getDefault().toLanguageTag().bounded()
    val deviceBindingId = deviceBindingId()
    val challenge = postJson(
      "/v1/mobile/registration/challenge",
      JSONObject()
        .put("installationId", installationId)
        .put("appVersion", AppVersionCode)
        .put("locale", locale)
    )
    val challengeId = challenge.getString("challengeId")
    val nonce = challenge.getString("nonce")
    val proofPayload = proofPayload(challengeId, nonce, installationId, deviceBindingId)
    // Non-blank release config makes every failure to attest, and every rejected attested request,
    // fatal instead of falling back.
    val mobileReleaseFlavor = ReleaseAttestationConfig.isNotBlank()
    // Records whether the hardware path built the request, so the retry below applies only to
    // attested submissions.
    var attested = false
    val registration = try {
      val attestedProof = createAttestedProof(nonce, proofPayload)
      attested = true
      baseRegistrationRequest(installationId, locale, challengeId, nonce, deviceBindingId)
        .put("attestationChain", attestedProof.certificateChain)
        .put("proofSignature", attestedProof.signature)
    } catch (cause: Exception) {
      // A non-attested fallback failure carries this exception as suppressed, via
      // basicRegistrationRequest.
      if (mobileReleaseFlavor) throw cause
      basicRegistrationRequest(
        challengeId,
        nonce,
        installationId,
        deviceBindingId,
        locale,
        cause
      )
    }
    // The retry reuses the same challengeId and nonce, so the server must accept a second
    // submission for that challenge.
    val accepted = try {
      postJson("/v1/mobile/registration", registration)
    } catch (cause: MobileApiException) {
      // A rejected hardware attestation is retried once with the basic proof outside release builds.
      if (attested && !mobileReleaseFlavor && cause.statusCode == 401 &&
        cause.apiCode == "integrity_verification_failed"
      ) {
        postJson(
          "/v1/mobile/registration",
          basicRegistrationRequest(
            challengeId,
            nonce,
            installationId,
            deviceBindingId,
            locale,
            null
          )
        )
      } else {
        throw cause
      }
    }
    val accessToken = accepted.getString("accessToken")
    // The token and flag are written asynchronously with apply; the installation id was already
    // stored synchronously by installationId.
    preferences.edit()
      .putString(AccessTokenKey, accessToken)
      .putBoolean(DeviceBindingRegisteredKey, true)
      .apply()
    MobileRegistration(installationId, accessToken)
  }

  /**
   * Fails with IllegalStateException when ANDROID_ID is null.
   */
  private fun deviceBindingId(): String {
    val androidId = Settings.Secure.getString(
      context.contentResolver,
      Settings.Secure.ANDROID_ID
    ) ?: error("device binding is unavailable")
    val bytes = MessageDigest.getInstance("SHA-256").digest(
      "svyazora-device-binding-v1\n$ApplicationId\n$androidId".toByteArray()
    )
    // Masking with 0xff turns negative bytes into 0..255, so byte -1 becomes "ff"; the 32 digest
    // bytes yield 64 lowercase hex characters.
    return bytes.joinToString("") { "%02x".format(Locale.US, it.toInt() and 0xff) }
  }

  fun installationId(): String {
    // The first read skips the lock in the common case; the second read inside the lock keeps two
    // concurrent first callers from generating different ids.
    preferences.getString(InstallationIdKey, null)?.let { return it }
    return synchronized(installationIdLock) {
      // 32 random bytes encode to 43 URL-safe characters with no padding. commit writes
      // synchronously and returns false on failure, which check turns into IllegalStateException,
      // so an unpersisted id is never returned.
      preferences.getString(InstallationIdKey, null) ?: ByteArray(32)
        .also(SecureRandom()::nextBytes)
        .let { Base64.encodeToString(it, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP) }
        .also { check(preferences.edit().putString(InstallationIdKey, it).commit()) { "installation id could not be persisted" } }
    }
  }

  // Locale tags are sent at most 16 characters long, as analytics events send them.
  private fun String.bounded(): String = take(16)

  private data class AttestedProof(
    val certificateChain: JSONArray,
    val signature: String
  )

  companion object {
    private const val PreferencesName = "svyazora_mobile"
    private const val InstallationIdKey = "installation_id"
    private const val AccessTokenKey = "access_token"
    private const val DeviceBindingRegisteredKey = "device_binding_registered_v1"
    private const val AttestationAlias = "svyazora-device-attestation-v1"
    // The API origin; the svyazora.api.origin system property replaces it.
    val ApiOrigin: String
      get() = System.getProperty("svyazora.api.origin") ?: "https://api.example/rustore-api"
    private const val ApplicationId = "com.svyazora.vpn"
    private const val AppVersionCode = 9
    private const val MaxResponseBytes = 65536

    // Empty in staging builds, where debug attestation and the basic fallback are allowed.
    private const val ReleaseAttestationConfig = ""

    private val installationIdLock = Any()

    // The server presumably verifies this exact line order; changing the order, the version tag or
    // the separator changes every signature.
    fun proofPayload(challengeId: String, nonce: String, installationId: String, deviceBindingId: String): String = listOf(
      "svyazora-mobile-v1",
      ApplicationId,
      challengeId,
      nonce,
      installationId,
      AppVersionCode.toString(),
      deviceBindingId
    ).joinToString("\n")

    private val registrationMutex = Mutex()

    private fun createAttestedProof(nonce: String, payload: String): AttestedProof {
      // Throws whenever ReleaseAttestationConfig is not blank, so only builds with a blank config
      // can produce an attested proof.
      check(ReleaseAttestationConfig.isBlank()) { "debug attestation is restricted to the staging application" }
      // The nonce must be unpadded URL-safe Base64; a malformed nonce throws
      // IllegalArgumentException, which register treats like any attestation failure.
      val challenge = Base64.decode(nonce, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
      val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
      // Deleting any earlier entry ensures the new certificate chain embeds this nonce as its
      // attestation challenge.
      keyStore.deleteEntry(AttestationAlias)
      KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore").apply {
        initialize(
          KeyGenParameterSpec.Builder(
            AttestationAlias,
            KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY
          )
            .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
            .setDigests(KeyProperties.DIGEST_SHA256)
            .setAttestationChallenge(challenge)
            .setUserAuthenticationRequired(false)
            .build()
        )
        generateKeyPair()
      }
      val privateKey = keyStore.getKey(AttestationAlias, null) as PrivateKey
      val signature = Signature.getInstance("SHA256withECDSA").run {
        initSign(privateKey)
        update(payload.toByteArray())
        sign()
      }
      val chain = keyStore.getCertificateChain(AttestationAlias)
      val encodedChain = JSONArray()
      for (certificate in chain) {
        encodedChain.put(Base64.encodeToString(certificate.encoded, Base64.NO_WRAP))
      }
      // A chain of fewer than two certificates is rejected as non-hardware attestation.
      check(encodedChain.length() >= 2) { "hardware key attestation is unavailable" }
      return AttestedProof(
        encodedChain,
        Base64.encodeToString(signature, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
      )
    }

    private fun postJson(path: String, body: JSONObject): JSONObject {
      val connection = URL("$ApiOrigin$path").openConnection() as HttpURLConnection
      try {
        connection.requestMethod = "POST"
        connection.connectTimeout = 8_000
        connection.readTimeout = 12_000
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        connection.setRequestProperty("Accept", "application/json")
        connection.outputStream.use { it.write(body.toString().toByteArray()) }
        // Reading responseCode sends the request and waits for the status.
        val status = connection.responseCode
        val stream = if (status in 200..299) {
          connection.inputStream
        } else {
          connection.errorStream
        }
        // errorStream may be null, giving an empty body; only the first 65536 characters of the
        // decoded text are kept.
        val response = stream?.bufferedReader().use { reader ->
          reader?.readText()?.take(MaxResponseBytes).orEmpty()
        }
        if (status !in 200..299) {
          // parseMobileApiError supplies the pair whose parts become the exception's first and
          // third arguments, with the HTTP status in between.
          val error = parseMobileApiError(response)
          throw MobileApiException(error.first, status, error.second)
        }
        // A success body that is not a JSON object throws JSONException.
        return JSONObject(response)
      } finally {
        connection.disconnect()
      }
    }

    private fun baseRegistrationRequest(
      installationId: String,
      locale: String,
      challengeId: String,
      nonce: String,
      deviceBindingId: String
    ): JSONObject =
      JSONObject()
        .put("installationId", installationId)
        .put("appVersion", AppVersionCode)
        .put("locale", locale)
        .put("challengeId", challengeId)
        .put("nonce", nonce)
        .put("deviceBindingId", deviceBindingId)

    private fun basicRegistrationRequest(
      challengeId: String,
      nonce: String,
      installationId: String,
      deviceBindingId: String,
      locale: String,
      cause: Exception?
    ): JSONObject =
      try {
        val proof = BasicRegistrationProof.create(
          challengeId,
          nonce,
          installationId,
          deviceBindingId
        )
        baseRegistrationRequest(installationId, locale, challengeId, nonce, deviceBindingId)
          .put("attestationMode", "BASIC_FALLBACK")
          .put("proofPublicKey", proof.publicKey)
          .put("proofSignature", proof.signature)
      } catch (fallbackCause: Exception) {
        // Attaches the original attestation failure to the fallback failure, so both causes
        // surface together.
        cause?.let(fallbackCause::addSuppressed)
        throw fallbackCause
      }
  }
}
