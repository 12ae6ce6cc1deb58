/*
 * Records an uncaught exception in private shared preferences, then passes it to the handler it
 * wraps. The throwable is sanitized as an unknown error, and its exact error, source and message
 * are stored with a timestamp, a random id and whether bootstrap had finished. Any failure while
 * recording is swallowed, and the wrapped handler runs in finally either way.
 */
package org.amnezia.awg

import android.content.Context
import java.util.UUID
import org.amnezia.awg.svyazora.MobileDiagnosticSanitizer
import org.amnezia.awg.svyazora.MobileErrorCode
import org.amnezia.awg.svyazora.SanitizedMobileFailure

internal class CrashRecordingHandler(
    private val application: Application,
    private val handler: Thread.UncaughtExceptionHandler?,
) : Thread.UncaughtExceptionHandler {
    override fun uncaughtException(thread: Thread, e: Throwable) {
        try {
            // Record the crash for the next start; failures here must not hide the original crash
            runCatching {
                val failure: SanitizedMobileFailure = MobileDiagnosticSanitizer.sanitize(MobileErrorCode.UNKNOWN_ERROR, e, null, null, null)
                // commit writes synchronously, so the record is stored before the wrapped handler
                // runs.
                application.getSharedPreferences("svyazora_exit_diagnostics", Context.MODE_PRIVATE).edit()
                    .putLong("pending_java_crash_at", System.currentTimeMillis())
                    .putString("pending_java_crash_id_v2", UUID.randomUUID().toString())
                    .putString("pending_java_crash_exact_error_v2", failure.exactError)
                    .putString("pending_java_crash_source_v2", failure.sourceException)
                    .putString("pending_java_crash_message_v2", failure.message)
                    .putBoolean("pending_bootstrap_crash_v2", !application.bootstrapComplete)
                    .commit()
            }
        } finally {
            handler?.uncaughtException(thread, e)
        }
    }
}
