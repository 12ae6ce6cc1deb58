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
    override fun invoke(): Any? = when(kind) {
        0 ->     {
            val app = (captured as Application)
            val applicationContext = app.applicationContext
            // The name becomes "datastore/settings.preferences_pb" under filesDir.
            val fileName = "settings" + ".preferences_pb"
            // Location of the preferences data store file
            val preferencesDataStoreFile: File = File(applicationContext.applicationContext.filesDir, "datastore/" + fileName)
            preferencesDataStoreFile
        }
        1 -> {
            (captured as AppCompatActivity).reportFullyDrawn()
            // reportFullyDrawn has no result to return.
            null
        }
        else -> captured
    }
}
