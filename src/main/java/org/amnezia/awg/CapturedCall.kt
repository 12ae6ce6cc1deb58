package org.amnezia.awg

import androidx.appcompat.app.AppCompatActivity
import java.io.File

internal class CapturedCall(
    private val kind: Int,
    private val captured: Any,
) : Function0<Any?> {
    /**
     * kind selects the behaviour; any unknown id hands back the captured object unchanged.
     */
    override fun invoke(): Any? = when (kind) {
        // Location of the preferences data store file: "datastore/settings.preferences_pb" under filesDir
        0 -> File((captured as Application).applicationContext.filesDir, "datastore/settings.preferences_pb")
        1 -> {
            (captured as AppCompatActivity).reportFullyDrawn()
            // reportFullyDrawn has no result to return.
            null
        }
        else -> captured
    }
}
