/*
 * Returns the loaded locations together with a nullable remote-failure Throwable, so a caller
 * receives both at once.
 */
package org.amnezia.awg.svyazora

data class MobileLocationLoadResult(
    val locations: List<MobileLocation>,
    val remoteFailure: Throwable?,
)
