// Stand-in for the host SDK's attachments holder.
package ai.belmetor.commons;

import ai.belmetor.library.model.Attachment;

import android.net.Uri;

import java.util.List;

public interface AttachmentsHolder {

    List<Attachment> getAttachments();

    void addAttachment(Uri uri, Attachment.Type type, boolean removeFile);

    void setAttachments(List<Attachment> attachments);
}
