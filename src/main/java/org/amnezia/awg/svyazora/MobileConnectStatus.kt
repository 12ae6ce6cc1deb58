/*
 * Connection state from the mobile API, with an optional device id.
 */
package org.amnezia.awg.svyazora

data class MobileConnectStatus(
    val connection: String,
    val deviceId: String?,
)
