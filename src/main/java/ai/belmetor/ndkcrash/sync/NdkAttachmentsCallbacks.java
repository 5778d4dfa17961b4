/*
 * Counts attachment upload results for one incident; NdkCrashAttachmentCallbacks forwards each
 * per-attachment result here. Each success records the attachment and deletes its local file, and
 * once the number of successes reaches the incident's attachment count, all of the crash's data is
 * deleted. A failure re-encrypts the incident's attachments and logs the error without deleting
 * anything.
 */
package ai.belmetor.ndkcrash.sync;

import ai.belmetor.crash.utils.DeleteCrashUtilsKt;
import ai.belmetor.library.internal.storage.AttachmentsUtility;
import ai.belmetor.library.model.Attachment;
import ai.belmetor.library.networkv2.request.Request;
import ai.belmetor.library.util.BelmetorSDKLogger;
import ai.belmetor.ndkcrash.models.NdkCrashIncident;

import java.util.ArrayList;

public final class NdkAttachmentsCallbacks implements Request.Callbacks<Attachment, Throwable> {

    public final NdkCrashSyncManager manager;
    public final ArrayList<Attachment> uploadedAttachments;
    public final NdkCrashIncident incident;

    public NdkAttachmentsCallbacks(NdkCrashSyncManager manager, ArrayList<Attachment> uploadedAttachments, NdkCrashIncident incident) {
        this.manager = manager;
        this.uploadedAttachments = uploadedAttachments;
        this.incident = incident;
    }

    @Override
    public void onSucceeded(Attachment attachment) {
        uploadedAttachments.add(attachment);
        DeleteCrashUtilsKt.deleteAttachment(attachment, incident.directoryName);
        // Example: with 3 attachments, the first two successes leave counts 1 and 2 and return
        // early; the third reaches 3 and deletes the crash data. Duplicate successes for one
        // attachment are each counted.
        if (uploadedAttachments.size() < incident.attachmentsHolder.getAttachments().size())
            return;
        manager.deleteCrashData(incident);
    }

    @Override
    public void onFailed(Throwable throwable) {
        // Encrypts the whole attachment list, including attachments that have already uploaded.
        AttachmentsUtility.encryptAttachments(incident.attachmentsHolder.getAttachments());

        BelmetorSDKLogger.e(
                "BELMETOR-NDK",
                "Sending NDK crash attachments got error: " + throwable.toString()
        );
    }
}
