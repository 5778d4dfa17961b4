/*
 * Adapts the network result of a single attachment upload to NdkAttachmentsCallbacks. It logs each
 * outcome verbosely, then passes on the attachment it was built with after a success, or the error
 * after a failure.
 */
package ai.belmetor.ndkcrash.sync;

import ai.belmetor.commons.logging.ExtensionsKt;
import ai.belmetor.library.model.Attachment;
import ai.belmetor.library.networkv2.RequestResponse;
import ai.belmetor.library.networkv2.request.Request;

public final class NdkCrashAttachmentCallbacks implements Request.Callbacks<RequestResponse, Throwable> {

    public final NdkAttachmentsCallbacks listener;
    public final Attachment attachment;

    public NdkCrashAttachmentCallbacks(NdkAttachmentsCallbacks listener, Attachment attachment) {
        this.listener = listener;
        this.attachment = attachment;
    }

    @Override
    public void onSucceeded(RequestResponse requestResponse) {
        ExtensionsKt.logVerbose("Uploading NDK crash attachment succeeded");
        listener.onSucceeded(attachment);
    }

    @Override
    public void onFailed(Throwable error) {
        ExtensionsKt.logVerbose(
                "Uploading NDK crash attachment failed with error " +
                        (error == null ? null : error.getMessage())
        );
        listener.onFailed(error);
    }
}
