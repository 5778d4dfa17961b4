package ai.belmetor.ndkcrash.sync

import ai.belmetor.commons.logging.logWarning
import ai.belmetor.library.internal.storage.AttachmentsUtility
import ai.belmetor.library.model.Attachment
import ai.belmetor.library.networkv2.NetworkManager
import java.io.File

/**
 * Both checks log and return false rather than throw, so a caller using them as filters skips one
 * attachment and goes on with the rest.
 */
internal class AttachmentValidator(
    val networkManager: NetworkManager,
) {

    /**
     * Attempts to decrypt the attachment and update it in the database.
     * If decryption fails, logs a warning (including the attachment type) and returns false.
     * @return true if decryption succeeded, false otherwise.
     */
    fun decryptOrLog(attachment: Attachment): Boolean {
        if (AttachmentsUtility.decryptAttachmentAndUpdateDb(attachment)) {
            return true
        }
        logWarning(
            "Skipping Attachment file of type ${attachment.type} because it was not decrypted successfully.",
        )
        return false
    }

    /**
     * Checks whether the attachment has a local path pointing to a non-empty file.
     * If the file is missing or empty, logs a warning (including the attachment type) and returns false.
     * @return true if the file exists and has content, false otherwise.
     */
    fun attachmentFileExistsOrLog(attachment: Attachment): Boolean = attachment.localPath
        ?.let { File(it).takeIf { f -> f.exists() } }
        ?.takeIf { it.length() > 0 }
        ?.let { true }
        ?: run {
            // Reached when localPath is null, no file is at that path, or the file has zero
            // length; all three share this warning.
            logWarning("Skipping attachment file of type ${attachment.type} because it's either not found or empty.")
            false
        }
}
