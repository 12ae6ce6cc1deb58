package org.amnezia.awg.svyazora

import android.util.Base64
import java.security.KeyPairGenerator
import java.security.Signature
import java.security.spec.ECGenParameterSpec

/**
 * Public key and signature are both carried as plain strings.
 */
data class BasicRegistrationProof(
    val publicKey: String,
    val signature: String,
) {
    companion object {
        /**
         * Signs the attested path's proof text with a software P-256 key made for this
         * registration; the X.509 public key and the signature are URL-safe Base64 without padding.
         */
        fun create(challengeId: String, nonce: String, installationId: String, deviceBindingId: String): BasicRegistrationProof {
            val keyPair = KeyPairGenerator.getInstance("EC").run {
                initialize(ECGenParameterSpec("secp256r1"))
                generateKeyPair()
            }
            val payload = MobileRegistrationRepository.proofPayload(challengeId, nonce, installationId, deviceBindingId)
            val signature = Signature.getInstance("SHA256withECDSA").run {
                initSign(keyPair.private)
                update(payload.toByteArray())
                sign()
            }
            val flags = Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP
            return BasicRegistrationProof(
                Base64.encodeToString(keyPair.public.encoded, flags),
                Base64.encodeToString(signature, flags),
            )
        }
    }
}
