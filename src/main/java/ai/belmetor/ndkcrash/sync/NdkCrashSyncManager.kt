/*
 * Sends an NDK crash's logs and attachments to the server and removes its local traces. The
 * crash's syncStatus and temporaryServerToken carry the state between steps. markCrashSent stores
 * the server token and sets syncStatus to 1. sendCrashLogs then posts the logs with that token,
 * and for any other status it passes the crash to sendCrashAttachments. That method uploads only
 * when the status is 2 and calls deleteCrashData in every other case, clearing the crash's files,
 * attachments, database rows and incident directory.
 */
package ai.belmetor.ndkcrash.sync

import ai.belmetor.commons.caching.DiskHelper
import ai.belmetor.commons.di.CommonsLocator
import ai.belmetor.commons.models.Incident
import ai.belmetor.commons.utils.hasRateLimitedPrefix
import ai.belmetor.commons.utils.toUserAttributesMap
import ai.belmetor.crash.models.CrashMetadata
import ai.belmetor.crash.utils.deleteAttachment
import ai.belmetor.library.Belmetor
import ai.belmetor.library.diagnostics.IBGDiagnostics
import ai.belmetor.library.internal.storage.cache.db.DatabaseManager
import ai.belmetor.library.model.Attachment
import ai.belmetor.library.networkv2.NetworkManager
import ai.belmetor.library.networkv2.request.FileToUpload
import ai.belmetor.library.networkv2.request.Request
import ai.belmetor.library.networkv2.request.RequestParameter
import ai.belmetor.library.networkv2.request.getTokenFromState
import ai.belmetor.ndkcrash.cache.NdkCrashUpdater
import ai.belmetor.ndkcrash.configurations.NdkCrashConfigurations
import ai.belmetor.ndkcrash.configurations.NdkCrashConfigurationsImpl
import ai.belmetor.ndkcrash.constants.NDKCrashConstants
import ai.belmetor.ndkcrash.di.NdkCrashDi
import ai.belmetor.ndkcrash.models.NdkCrashIncident
import org.json.JSONObject

/**
 * Class that handle sending, updating the cache , deleting the crashes files and
 * updating the database whether successfully sent or not
 */
internal class NdkCrashSyncManager {
    /**
     * Both fields are read from the NdkCrashDi lazies when the manager is built, so every instance
     * gets the same objects those lazies hold.
     */
    @JvmField val cache: NdkCrashUpdater = NdkCrashDi.crashUpdaterLazy.value
    @JvmField val configurations: NdkCrashConfigurations = NdkCrashDi.configurationsLazy.value

    /**
     * Removes the crash in four steps: its folder at crash.path, each attachment, its rows in
     * ndk_crashes_table matched by directoryName as session_id, and the incident directory located
     * through DiskHelper.
     */
    fun deleteCrashData(crash: NdkCrashIncident) {
        NdkCrashDi.fileManagerLazy.value.deleteRecursively(crash.path)
        crash.attachmentsHolder.attachments.forEach { attachment ->
            deleteAttachment(attachment, crash.directoryName)
        }
        // A database failure is reported and swallowed, so the incident directory below is still
        // removed.
        try {
            DatabaseManager.getInstance().openDatabase()
                .delete("ndk_crashes_table", "session_id = ?", arrayOf(crash.directoryName))
        } catch (e: Exception) {
            IBGDiagnostics.reportNonFatalAndLog(
                e,
                "error while deleting all NDK crashes in session: ${e.message}",
                "BELMETOR-NDK",
            )
        }
        // Without an application context the incident directory cannot be located, so the method
        // stops here, after the earlier deletions have already run.
        val context = Belmetor.getApplicationContext() ?: return
        val incidentDirectory =
            DiskHelper.getIncidentSavingDirectory(context, Incident.Type.NDKCrash.name, crash.directoryName)
        if (incidentDirectory.exists()) {
            incidentDirectory.deleteRecursively()
        }
    }

    /**
     * A syncStatus of 1 means markCrashSent has stored a token and the logs are due; any other
     * value goes to the attachment step, which decides between uploading and deleting.
     */
    fun sendCrashLogs(crash: NdkCrashIncident) {
        if (crash.syncStatus != 1) {
            sendCrashAttachments(crash)
        } else {
            // The token is the one markCrashSent stored. If it is null, the whole method
            // returns here and nothing is sent or deleted.
            val request = Request.Builder()
                .url(NDKCrashConstants.CRASH_LOGS_URL.replace(Regex(":crash_token"), crash.temporaryServerToken ?: return))
                .method("POST")
                .hasUuid(false)
                .getTokenFromState(crash.state)
                .apply {
                    // Log items with a null key are skipped; the others become request parameters
                    // in the order the state lists them.
                    crash.state?.logsItems?.forEach { item ->
                        val key = item.key ?: return@forEach
                        this.addParameter(RequestParameter(key, item.value))
                    }
                    crash.state?.uuid?.let {
                        this.addParameter(RequestParameter("UUID", it))
                    }
                }.build()

            // The request runs on the calling thread. NdkCrashLogsCallbacks receives this manager
            // so its handlers can call back into it with the same crash.
            NetworkManager().doRequestOnSameThread(
                1,
                request,
                NdkCrashLogsCallbacks(this, crash),
            )
        }
    }

    /**
     * Only syncStatus 2 uploads. For example, a crash with status 0 passed to sendCrashLogs lands
     * here and is deleted at once.
     */
    fun sendCrashAttachments(crash: NdkCrashIncident) {
        if (crash.syncStatus != 2) {
            deleteCrashData(crash)
            return
        }

        val successfulAttachmentsList = ArrayList<Attachment>()
        // One shared callback and result list serve all attachments, and each upload below gets
        // its own NdkCrashAttachmentCallbacks wrapping this callback.
        val callback = NdkAttachmentsCallbacks(this, successfulAttachmentsList, crash)
        // A crash with no attachments has nothing left to upload, so its data is deleted right
        // away.
        if (crash.attachmentsHolder.attachments.isEmpty()) {
            deleteCrashData(crash)
            return
        }

        val validator = AttachmentValidator(NetworkManager())
        // Because this is a lazy sequence, each attachment is decrypted, checked, turned into a
        // request and sent before the next one is touched. An attachment that fails decryption
        // never reaches the file check, so only one warning is logged for it.
        crash.attachmentsHolder.attachments
            .asSequence()
            .filter(validator::decryptOrLog)
            .filter(validator::attachmentFileExistsOrLog)
            .map { attachment ->
                val request = crash.temporaryServerToken?.let {
                    val url = "/crashes/:crash_token/attachments"
                        .replace(Regex(":crash_token"), it)
                    val builder = Request.Builder()
                        .endpoint(url)
                        .method("POST")
                        // multipart request type
                        .type(2)
                        .getTokenFromState(crash.state)
                        .apply {
                            attachment.type?.let {
                                addParameter(
                                    RequestParameter(
                                        "metadata[file_type]",
                                        it,
                                    ),
                                )
                            }
                            // Duration is sent only for audio attachments; a duration on any other
                            // type is dropped.
                            attachment.duration?.takeIf { attachment.type == Attachment.Type.AUDIO }?.let {
                                addParameter(
                                    RequestParameter(
                                        "metadata[duration]",
                                        it,
                                    ),
                                )
                            }
                            val name = attachment.name
                            val localPath = attachment.localPath
                            // If either the name or the local path is null, the request is still
                            // built and sent, but without a file part.
                            if (name != null && localPath != null) {
                                fileToUpload(
                                    FileToUpload(
                                        "file",
                                        name,
                                        localPath,
                                        attachment.fileType,
                                    ),
                                )
                            }
                        }

                    builder.build()
                }
                // A null request, meaning no server token, is dropped by the next filter, so that
                // attachment is skipped without a warning.
                attachment to request
            }.filter { (_, request) -> request != null }
            .forEach { (attachment, request) ->
                requireNotNull(request)
                val attachmentCallbacks = NdkCrashAttachmentCallbacks(callback, attachment)
                // Uses the validator's NetworkManager, so all attachment uploads share one
                // instance, while the logs request creates its own.
                val networkManager = validator.networkManager

                networkManager.doRequestOnSameThread(2, request, attachmentCallbacks)
            }
    }

    /**
     * Resetting the request start time to 0, then setting status 1 and storing the token, prepares
     * the crash for sendCrashLogs. The cast throws if the configurations are not an
     * NdkCrashConfigurationsImpl.
     */
    fun markCrashSent(crash: NdkCrashIncident, token: String?) {
        (configurations as NdkCrashConfigurationsImpl).setLastNdkCrashRequestStartedAt(0L)
        crash.syncStatus = 1
        crash.temporaryServerToken = token

        val crashMetadataCallback = CommonsLocator.getCrashMetadataCallback()
        // The payload is parsed as JSON, and a missing signalName or signalDesc becomes an empty
        // string in the metadata.
        val payload = JSONObject(crash.payload ?: "")
        // A null token is passed as an empty string, and the rate-limited flag is taken from that
        // string's prefix.
        crashMetadataCallback.onCrashSent(
            CrashMetadata(
                crash.temporaryServerToken ?: "",
                payload.optString("signalName", ""),
                Incident.Type.NDKCrash.name,
                payload.optString("signalDesc", ""),
                crash.state?.toUserAttributesMap(),
                (crash.temporaryServerToken ?: "").hasRateLimitedPrefix(),
            ),
        )
    }
}
