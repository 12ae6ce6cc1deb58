/*
 * Holds three nullable strings for one failure (exact error, source exception and message), so any
 * of them may be absent.
 */
package org.amnezia.awg.svyazora

data class SanitizedMobileFailure(
    val exactError: String?,
    val sourceException: String?,
    val message: String?,
)
