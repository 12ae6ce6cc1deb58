/*
 * Couples a device id and a private key with the MobileTunnelParameters values for that device.
 */
package org.amnezia.awg.svyazora

data class ProvisionedMobileDevice(
    val deviceId: String,
    val privateKey: String,
    val parameters: MobileTunnelParameters,
)
