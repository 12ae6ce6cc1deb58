package org.amnezia.awg.activity

import kotlinx.coroutines.CompletableDeferred

// Completed once the VPN permission request of the screen is resolved
class VpnPreparationCompleter {
    private val done = CompletableDeferred<Unit>()

    suspend fun await() = done.await()

    fun complete() {
        done.complete(Unit)
    }
}
