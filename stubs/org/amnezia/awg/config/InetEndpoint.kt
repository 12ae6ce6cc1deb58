// Stand-in for the tunnel library's host:port endpoint (the library is not served by any registry).
package org.amnezia.awg.config

class InetEndpoint private constructor(private val host: String, private val port: Int) {
    override fun toString() = if (':' in host) "[$host]:$port" else "$host:$port"

    companion object {
        @JvmStatic
        fun parse(endpoint: String): InetEndpoint {
            val separator = endpoint.lastIndexOf(':')
            require(separator > 0) { "endpoint has no port: $endpoint" }
            val port = endpoint.substring(separator + 1).toInt()
            require(port in 1..65535) { "endpoint port out of range: $endpoint" }
            return InetEndpoint(endpoint.substring(0, separator).removePrefix("[").removeSuffix("]"), port)
        }
    }
}
