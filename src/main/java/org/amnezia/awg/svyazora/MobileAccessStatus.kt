/*
 * Access state from the mobile API, with an optional trial window.
 */
package org.amnezia.awg.svyazora

data class MobileAccessStatus(
    val state: String,
    val termsAccepted: Boolean,
    val trialStartsAt: String?,
    val trialEndsAt: String?,
    val remainingSeconds: Long?,
)
