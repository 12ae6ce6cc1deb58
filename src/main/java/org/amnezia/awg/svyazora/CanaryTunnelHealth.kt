/*
 * Canary health check result, with trial status, window and response time.
 */
package org.amnezia.awg.svyazora

data class CanaryTunnelHealth(
    val state: String,
    val trialActivated: Boolean,
    val trialStartsAt: String,
    val trialEndsAt: String,
    val responseTimeMs: Long,
)
