/*
 * Writes an NDK crash incident's payload, state file path, sync state, temporary server token and
 * uuid back into its database row, matched by session id. Any exception is reported as a non-fatal
 * and swallowed, so callers never see a failure.
 */
package ai.belmetor.ndkcrash.cache

import ai.belmetor.library.diagnostics.IBGDiagnostics
import ai.belmetor.library.internal.storage.cache.db.DatabaseManager
import ai.belmetor.ndkcrash.models.NdkCrashIncident

import android.content.ContentValues

internal class NdkCrashUpdater {

    fun updateNdkCrash(ndkCrashIncident: NdkCrashIncident) {
        try {
            with(
                ContentValues().apply {
                    put("crash_stack_trace", ndkCrashIncident.payload)
                    put("state_file", ndkCrashIncident.path)
                    put("sync_state", ndkCrashIncident.syncStatus)
                    put("temp_server_token", ndkCrashIncident.temporaryServerToken)
                    put("uuid", ndkCrashIncident.metadata.uuid)
                },
            ) {
                // The row is matched on session_id using the incident's directory name; if no row
                // has that id, the update changes nothing and no row is inserted.
                DatabaseManager.getInstance().openDatabase().update(
                    "ndk_crashes_table",
                    this,
                    "session_id = ?",
                    arrayOf(ndkCrashIncident.directoryName),
                )
            }
        } catch (e: Exception) {
            IBGDiagnostics.reportNonFatalAndLog(
                e,
                "error while updating NDK crash: ${e.message}",
                "BELMETOR-NDK",
            )
        }
    }
}
