// Stand-in for the host SDK's attachment encryption: files stay in the clear here, and only the
// attachment's flag records whether the host would hold it encrypted.
package ai.belmetor.library.internal.storage

import ai.belmetor.library.model.Attachment

object AttachmentsUtility {
    fun decryptAttachmentAndUpdateDb(attachment: Attachment): Boolean {
        attachment.isEncrypted = false
        return true
    }

    @JvmStatic
    fun encryptAttachments(attachments: List<Attachment>) = attachments.forEach { it.isEncrypted = true }
}
