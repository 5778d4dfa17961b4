// Stand-in for the host SDK's crash reporting: whether it is on (the "crash_reporting_enabled"
// preference of "belmetor_crash", on by default) and the removal of a crash's attachment.
@file:JvmName("DeleteCrashUtilsKt")

package ai.belmetor.crash.utils

import ai.belmetor.library.Belmetor
import ai.belmetor.library.internal.storage.cache.db.DatabaseManager
import ai.belmetor.library.model.Attachment
import android.content.Context
import java.io.File

object CrashReportingUtility {
    @JvmStatic
    fun isCrashReportingEnabled(): Boolean = Belmetor.getApplicationContext()
        ?.getSharedPreferences("belmetor_crash", Context.MODE_PRIVATE)
        ?.getBoolean("crash_reporting_enabled", true) ?: false
}

/** Deletes the attachment's file and its row. */
fun deleteAttachment(attachment: Attachment, sessionId: String) {
    attachment.localPath?.let { File(it).delete() }
    DatabaseManager.getInstance().openDatabase()
        .delete("attachments", "session_id = ? AND local_path = ?", arrayOf(sessionId, attachment.localPath.orEmpty()))
}
