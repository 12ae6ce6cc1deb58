/*
 * Maps one untyped item to a value picked by an integer kind, casting the item to the type that
 * kind expects. The values are crash checks and names for process exits, text for map entries,
 * keys, endpoints and integers, hex for bytes, and steps along a throwable's cause chain.
 */
package org.amnezia.awg

import android.app.ApplicationExitInfo
import org.amnezia.awg.config.InetEndpoint
import org.amnezia.awg.crypto.Key
import org.amnezia.awg.svyazora.ProcessExitIdentity

internal class ItemMapping(
    private val kind: Int,
) : Function1<Any?, Any?> {
    /**
     * kind picks the mapping; unknown ids treat the item as a Key.
     */
    override fun invoke(item: Any?): Any? = when (kind) {
        0 -> {
            val reason = (item as ProcessExitIdentity).reason
            reason == ApplicationExitInfo.REASON_CRASH || reason == ApplicationExitInfo.REASON_CRASH_NATIVE
        }
        1 -> {
            val entry = item as Map.Entry<*, *>
            "${entry.key} = ${entry.value}"
        }
        2 -> item!!.toString()
        3 -> (item as Throwable).cause
        4 -> {
            val current = item as Throwable
            val cause = current.cause
            // Null for a self-referencing cause means repeated use cannot loop on a throwable that
            // is its own cause.
            if (cause == null || cause === current) null else cause
        }
        // The result is two lowercase hex digits, so byte 10 gives 0a.
        5 -> String.format("%02x", item as Byte)
        6 -> (item as ProcessExitIdentity).processName ?: ""
        7, 8, 9, 10, 11, 12, 13, 14, 15 -> (item as Int?).toString()
        16 -> (item as Key).toBase64()
        17 -> (item as InetEndpoint).toString()
        18 -> (item as String)
        else -> (item as Key).toBase64()
    }
}
