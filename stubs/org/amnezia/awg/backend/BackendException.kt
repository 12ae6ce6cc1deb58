// Stand-in for the tunnel library's BackendException.
package org.amnezia.awg.backend

/**
 * Here the message is the reason's name; the library's BackendException takes a reason plus format
 * arguments and sets no message.
 */
class BackendException(val reason: Reason?) : Exception(reason?.name) {
    enum class Reason {
        UNKNOWN_KERNEL_MODULE_NAME,
        CONFIG_ERROR,
        TUNNEL_MISSING_CONFIG,
        VPN_NOT_AUTHORIZED,
        UNABLE_TO_START_VPN,
        TUN_CREATION_ERROR,
        GO_ACTIVATION_ERROR,
        DNS_RESOLUTION_FAILURE,
    }
}
