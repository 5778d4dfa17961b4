// Stand-in for the host SDK's attachments table, kept in the host's database.
package ai.belmetor.library.internal.storage.cache

import ai.belmetor.library.internal.storage.cache.db.DatabaseManager
import ai.belmetor.library.model.Attachment
import android.content.ContentValues

object AttachmentsDbHelper {
    fun insert(attachment: Attachment, sessionId: String) {
        DatabaseManager.getInstance().openDatabase().insert(
            "attachments",
            ContentValues().apply {
                put("session_id", sessionId)
                put("name", attachment.name)
                put("local_path", attachment.localPath)
                put("type", attachment.type?.name)
                put("duration", attachment.duration)
                put("file_type", attachment.fileType)
            },
        )
    }

    fun retrieve(sessionId: String): List<Attachment> {
        val attachments = ArrayList<Attachment>()
        DatabaseManager.getInstance().openDatabase()
            .query("attachments", null, "session_id = ?", arrayOf(sessionId), null, null, null).use {
                while (it.moveToNext()) {
                    attachments += Attachment().apply {
                        name = it.getString(it.getColumnIndexOrThrow("name"))
                        localPath = it.getString(it.getColumnIndexOrThrow("local_path"))
                        type = it.getString(it.getColumnIndexOrThrow("type"))?.let(Attachment.Type::valueOf)
                        duration = it.getString(it.getColumnIndexOrThrow("duration"))
                        fileType = it.getString(it.getColumnIndexOrThrow("file_type"))
                    }
                }
            }
        return attachments
    }
}
