// Stand-in for the tunnel library's Tunnel type (the library is not served by any registry).
package org.amnezia.awg.backend

import java.util.regex.Pattern

interface Tunnel {
    val name: String

    fun onStateChange(newState: State)

    enum class State {
        DOWN,
        TOGGLE,
        UP,
    }

    companion object {
        @JvmField
        val NAME_PATTERN: Pattern = Pattern.compile("[a-zA-Z0-9_=+.-]{1,15}")
    }
}
