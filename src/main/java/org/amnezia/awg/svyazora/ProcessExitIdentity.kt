/*
 * Internal value describing one process exit; equality compares timestamp, reason, status, pid and
 * the nullable process name.
 */
package org.amnezia.awg.svyazora

internal data class ProcessExitIdentity(
    val timestamp: Long,
    val reason: Int,
    val status: Int,
    val pid: Int,
    val processName: String?,
)
