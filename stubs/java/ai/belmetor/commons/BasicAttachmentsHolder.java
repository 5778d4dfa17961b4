// Stand-in for the host SDK's attachments holder: a list of attachments made from file URIs.
package ai.belmetor.commons;

import ai.belmetor.library.model.Attachment;

import android.net.Uri;

import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

public class BasicAttachmentsHolder implements AttachmentsHolder {

    private List<Attachment> attachments = new ArrayList<>();

    @Override
    public List<Attachment> getAttachments() {
        return attachments;
    }

    @Override
    public void addAttachment(Uri uri, Attachment.Type type, boolean removeFile) {
        Attachment attachment = new Attachment();
        attachment.setName(uri.getLastPathSegment());
        attachment.setLocalPath(uri.getPath());
        attachment.setType(type);
        attachment.setFileType(URLConnection.guessContentTypeFromName(uri.getPath()));
        attachments.add(attachment);
    }

    @Override
    public void setAttachments(List<Attachment> attachments) {
        this.attachments = attachments;
    }
}
