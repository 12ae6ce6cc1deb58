package org.amnezia.awg

import org.amnezia.awg.svyazora.ProcessExitIdentity

/**
 * The distance is absolute and inclusive, so exits on either side match.
 */
internal class ExitNearTimestamp(
    private val referenceTimestamp: Long,
) : Function1<ProcessExitIdentity, Boolean> {
    // True when the exit happened within five minutes of the reference time
    override fun invoke(item: ProcessExitIdentity): Boolean =
        Math.abs(item.timestamp - referenceTimestamp) <= 300000L
}
