/*
 * Immutable set of tunnel settings: address, server and preshared keys, endpoint, a DNS list, MTU,
 * keepalive, and a string-to-string map named amnezia.
 */
package org.amnezia.awg.svyazora

data class MobileTunnelParameters(
    val vpnAddress: String,
    val serverPublicKey: String,
    val presharedKey: String,
    val endpoint: String,
    val dns: List<String>,
    val mtu: Int,
    val persistentKeepalive: Int,
    val amnezia: Map<String, String>,
)
