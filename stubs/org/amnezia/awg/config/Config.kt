// Stand-in for the tunnel library's Config: parses and writes the [Interface]/[Peer] text form,
// checking keys and endpoints and keeping every other line (such as Jc, S1 or H1) as written.
package org.amnezia.awg.config

import org.amnezia.awg.crypto.Key

class Config private constructor(
    private val interfaceSection: Map<String, String>,
    private val peers: List<Map<String, String>>,
) {
    fun toWgQuickString(): String = buildString {
        append("[Interface]\n")
        interfaceSection.forEach { (key, value) -> append("$key = $value\n") }
        for (peer in peers) {
            append("\n[Peer]\n")
            peer.forEach { (key, value) -> append("$key = $value\n") }
        }
    }

    companion object {
        /**
         * Every rejection in this stub parse, including a missing section, key, peer or port and a
         * bad number, comes out as IllegalArgumentException, whereas the tunnel library's
         * Config.parse reads a stream and reports bad input with BadConfigException.
         */
        @JvmStatic
        fun parse(text: String): Config {
            var section: MutableMap<String, String>? = null
            val interfaceSection = LinkedHashMap<String, String>()
            val peers = ArrayList<MutableMap<String, String>>()
            for (raw in text.lines()) {
                val line = raw.substringBefore('#').trim()
                if (line.isEmpty()) continue
                when {
                    line.equals("[Interface]", ignoreCase = true) -> section = interfaceSection
                    line.equals("[Peer]", ignoreCase = true) -> section = LinkedHashMap<String, String>().also { peers.add(it) }
                    else -> {
                        val target = requireNotNull(section) { "line outside a section: $line" }
                        val separator = line.indexOf('=')
                        require(separator > 0) { "not a key = value line: $line" }
                        target[line.substring(0, separator).trim()] = line.substring(separator + 1).trim()
                    }
                }
            }
            Key.fromBase64(requireNotNull(interfaceSection["PrivateKey"]) { "interface has no private key" })
            require(peers.isNotEmpty()) { "config has no peer" }
            for (peer in peers) {
                Key.fromBase64(requireNotNull(peer["PublicKey"]) { "peer has no public key" })
                peer["PresharedKey"]?.let(Key::fromBase64)
                peer["Endpoint"]?.let(InetEndpoint::parse)
            }
            return Config(interfaceSection, peers)
        }
    }
}
