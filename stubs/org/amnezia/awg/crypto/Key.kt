// Stand-in for the tunnel library's 32-byte key type (the library is not served by any registry).
package org.amnezia.awg.crypto

import java.util.Base64

class Key private constructor(private val bytes: ByteArray) {
    fun toBase64(): String = Base64.getEncoder().encodeToString(bytes)

    companion object {
        @JvmStatic
        fun fromBase64(text: String): Key {
            val bytes = Base64.getDecoder().decode(text.trim())
            require(bytes.size == 32) { "key must be 32 bytes" }
            return Key(bytes)
        }
    }
}
