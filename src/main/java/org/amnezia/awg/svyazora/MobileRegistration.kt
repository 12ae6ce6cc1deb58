/*
 * Immutable pair of an installation id and an access token, compared by value as a data class.
 */
package org.amnezia.awg.svyazora

data class MobileRegistration(
    val installationId: String,
    val accessToken: String,
)
