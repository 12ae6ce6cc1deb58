package org.amnezia.awg.svyazora

/**
 * Public key and signature are both carried as plain strings.
 */
data class BasicRegistrationProof(
    val publicKey: String,
    val signature: String,
)
