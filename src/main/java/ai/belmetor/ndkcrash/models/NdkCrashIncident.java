/*
 * Models one NDK crash while it is stored and synced. It satisfies Incident by returning its
 * metadata and the fixed NDKCrash type, and AttachmentsHolder by passing every attachment call to
 * its own BasicAttachmentsHolder. Its disk folder is derived from the type name and directoryName,
 * so two incidents with the same directoryName resolve to the same folder. The sync callbacks
 * advance syncStatus and read the attachments and directoryName.
 */
package ai.belmetor.ndkcrash.models;

import ai.belmetor.commons.AttachmentsHolder;
import ai.belmetor.commons.BasicAttachmentsHolder;
import ai.belmetor.commons.caching.DiskHelper;
import ai.belmetor.commons.models.Incident;
import ai.belmetor.commons.models.IncidentMetadata;
import ai.belmetor.library.model.Attachment;
import ai.belmetor.library.model.State;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;

import java.io.File;
import java.util.List;

public final class NdkCrashIncident implements Incident, AttachmentsHolder {

    @NonNull
    public final String directoryName;
    public String payload;
    @NonNull
    public final IncidentMetadata metadata;
    @NonNull
    public final BasicAttachmentsHolder attachmentsHolder;
    public String path;

    /**
     * Only directoryName and metadata are required. payload, path, temporaryServerToken and state
     * stay null, and syncStatus stays 0, until assigned.
     */
    public NdkCrashIncident(@NonNull String directoryName, @NonNull IncidentMetadata metadata) {
        this.directoryName = directoryName;
        this.metadata = metadata;
        // Each incident gets its own holder, so its attachment list starts out empty.
        this.attachmentsHolder = new BasicAttachmentsHolder();
    }
    public String temporaryServerToken;
    /**
     * Set to 2 by NdkCrashLogsCallbacks once the logs request succeeds.
     */
    public int syncStatus;
    public State state;

    @NonNull
    @Override
    public IncidentMetadata getMetadata() {
        return metadata;
    }

    @NonNull
    @Override
    public Incident.Type getType() {
        return Incident.Type.NDKCrash;
    }

    @Override
    @NonNull
    public List<Attachment> getAttachments() {
        return attachmentsHolder.getAttachments();
    }

    @Override
    public void addAttachment(@NonNull Uri uri, @NonNull Attachment.Type type, boolean removeFile) {
        attachmentsHolder.addAttachment(uri, type, removeFile);
    }

    @Override
    public void setAttachments(@NonNull List<Attachment> attachments) {
        attachmentsHolder.setAttachments(attachments);
    }

    @NonNull
    @Override
    public File getSavingDirOnDisk(@NonNull Context appContext) {
        // Combines the enum name "NDKCrash" with directoryName, so the result depends on
        // directoryName and the context alone.
        return DiskHelper.getIncidentSavingDirectory(
                appContext,
                Incident.Type.NDKCrash.name(),
                directoryName
        );
    }
}
