/*
 * Turns NDK crashes left in earlier sessions' directories into stored crash incidents.
 * migrateOldSessions walks each old session directory that has an ndk/stacktrace.txt and builds a
 * state from its snapshot or from the non-changing app state. It then attaches repro screenshots,
 * writes the state JSON to disk, and inserts a row plus its attachments into the database. Next it
 * posts a session-crashed event and renames the stack trace so the filter skips that directory
 * later. After the walk it trims the crash table and grants cleansing consent on the three watched
 * stores.
 */
package ai.belmetor.ndkcrash.migration

import ai.belmetor.commons.caching.DiskHelper
import ai.belmetor.commons.caching.SessionCacheDirectory
import ai.belmetor.commons.diagnostics.di.DiagnosticsLocator
import ai.belmetor.commons.diagnostics.event.CalibrationDiagnosticEvent
import ai.belmetor.commons.models.Incident
import ai.belmetor.commons.models.IncidentMetadata
import ai.belmetor.commons.snapshot.StateSnapshotCaptor
import ai.belmetor.commons.snapshot.rename
import ai.belmetor.commons.utils.dropReproStepsIfNeeded
import ai.belmetor.commons.utils.getScreenshotsDir
import ai.belmetor.commons.utils.modifyWithHubData
import ai.belmetor.library.Belmetor
import ai.belmetor.library.WatchableSpansCacheDirectory
import ai.belmetor.library.core.eventbus.NDKSessionCrashedEvent
import ai.belmetor.library.core.eventbus.OnSessionCrashedEventBus
import ai.belmetor.library.diagnostics.IBGDiagnostics
import ai.belmetor.library.internal.storage.cache.AttachmentsDbHelper
import ai.belmetor.library.internal.storage.cache.db.DatabaseManager
import ai.belmetor.library.logscollection.DataWatcher
import ai.belmetor.library.model.Attachment
import ai.belmetor.library.model.State
import ai.belmetor.ndkcrash.configurations.NdkCrashConfigurations
import ai.belmetor.ndkcrash.configurations.NdkCrashConfigurationsImpl
import ai.belmetor.ndkcrash.diagnostics.NdkIncidentType
import ai.belmetor.ndkcrash.models.NdkCrashIncident
import ai.belmetor.ndkcrash.models.NdkCrashModelsHolder

import android.content.ContentValues
import android.net.Uri

import java.io.File
import java.nio.charset.StandardCharsets

import org.json.JSONException
import org.json.JSONObject

internal class NdkCrashMigrator(
    val crashesDirectory: SessionCacheDirectory,
    val reproScreenshotsDirectory: WatchableSpansCacheDirectory,
    val hubDirectoryWatcher: DataWatcher,
    crashFactory: NdkCrashModelsHolder,
    private val ndkConfigurationManager: NdkCrashConfigurations,
) : NdkCrashMigration {
    override fun migrateOldSessions() {
        // takeIf turns an empty list into null, so with no old sessions the whole chain, trimming
        // included, is skipped; the sequence is lazy, so each directory is filtered just before it
        // is processed.
        crashesDirectory.oldSessionsDirectories
            .takeIf { it.isNotEmpty() }?.asSequence()
            ?.filter(MigrationFileFilter(this))
            ?.forEach {
                // One calibration event marked "captured" is reported for each session directory
                // that passes the filter.
                DiagnosticsLocator.getReporter()
                    .report(CalibrationDiagnosticEvent(NdkIncidentType(), "captured"))

                val sessionDirName = it.name
                // The same text is stored as the payload and is parsed below for appVersion and
                // sessionDuration.
                val stackTraceText = getStackTraceFile(it)?.readText()
                // A missing key gives an empty string from optString, which takeIf turns into
                // null; text that is not JSON makes runCatching yield null too.
                val appVersion = stackTraceText?.let { text ->
                    runCatching {
                        JSONObject(text).optString("appVersion").takeIf { version -> version.isNotEmpty() }
                    }.getOrNull()
                }

                // A state snapshot captured in the session directory wins; only when there is none
                // is a non-changing state built, with appVersion taken from the stack trace or
                // else from the last_app_version preference.
                val state = StateSnapshotCaptor.getStateSnapshot(it)
                    ?: State.getNonChangingState(Belmetor.getApplicationContext()).apply {
                        if (appVersion != null) {
                            this.appVersion = appVersion
                        } else {
                            // A null prefs or a missing key leaves appVersion null.
                            this.appVersion = (ndkConfigurationManager as NdkCrashConfigurationsImpl)
                                .prefs?.getString("last_app_version", null)
                        }
                    }
                state.modifyWithHubData()
                state.dropReproStepsIfNeeded(8)
                // A null screenshots directory skips the attachment step below.
                val screenshotsDirectory = state.getScreenshotsDir(reproScreenshotsDirectory, 8)
                // The session directory name becomes the incident's directory name, which serves
                // as the session_id key for the crash row and its attachments.
                val ndkCrash = NdkCrashIncident(sessionDirName, IncidentMetadata.create())

                // Both the application context and a screenshots directory are needed; the pair's
                // first value, when present, is parsed as a URI for a VISUAL_USER_STEPS
                // attachment, and its second goes along as the attachment's third argument.
                Belmetor.getApplicationContext()?.let { context ->
                    screenshotsDirectory?.let { screenshotsDir ->
                        val screenshotsStoragePath =
                            DiskHelper
                                .getReproScreenshotsZipPath(
                                    context,
                                    sessionDirName,
                                    DiskHelper
                                        .getIncidentSavingDirectory(
                                            context,
                                            Incident.Type.NDKCrash.name,
                                            sessionDirName,
                                        ),
                                    screenshotsDir,
                                )
                        screenshotsStoragePath.first?.let { screenshotPath ->
                            ndkCrash.attachmentsHolder.addAttachment(
                                Uri.parse(screenshotPath),
                                Attachment.Type.VISUAL_USER_STEPS,
                                screenshotsStoragePath.second,
                            )
                        }
                    }
                }
                // Set state and crash stack trace on the new crash incident
                ndkCrash.state = state
                ndkCrash.payload = stackTraceText

                // save ndk state file
                Belmetor.getApplicationContext()?.let { context ->
                    ndkCrash.path = ndkCrash.state
                        ?.toJson()
                        ?.takeIf { it != "{}" } // skip if state is empty
                        ?.let { stateJson ->
                            val ndkCrashStateFileDirectory = DiskHelper.getIncidentSavingDirectory(
                                context,
                                Incident.Type.NDKCrash.name,
                                sessionDirName,
                            )
                            // Creates the incident directory so writeText below has a parent to
                            // write into.
                            if (!ndkCrashStateFileDirectory.exists()) {
                                ndkCrashStateFileDirectory.mkdirs()
                            }
                            val stateFile = DiskHelper.getIncidentStateFileJson(
                                ndkCrashStateFileDirectory,
                                "ndk_crash_state",
                            )
                            stateFile.writeText(
                                stateJson,
                                StandardCharsets.UTF_8,
                            )
                            // This path becomes ndkCrash.path and so the state_file column.
                            stateFile.path
                        }
                }

                // save the ndk crash and its attachments to the database
                try {
                    val database = DatabaseManager.getInstance().openDatabase()
                    val values = ContentValues().apply {
                        put("session_id", ndkCrash.directoryName)
                        put("crash_stack_trace", ndkCrash.payload)
                        put("state_file", ndkCrash.path)
                        put("uuid", ndkCrash.metadata.uuid)
                    }
                    // sync_state and temp_server_token are left unset here; NdkCrashUpdater is the
                    // code that writes them, matched by session_id.
                    database.insertWithOnConflict("ndk_crashes_table", null, values)
                    ndkCrash.attachmentsHolder.attachments.forEach { attachment ->
                        AttachmentsDbHelper.insert(attachment, ndkCrash.directoryName)
                    }
                } catch (e: Exception) {
                    // A database failure is logged and the loop goes on, so the event and rename
                    // below still happen for this session.
                    IBGDiagnostics.reportNonFatalAndLog(
                        e,
                        "Error while saving NDK crash: ${e.message}",
                        "BELMETOR-NDK",
                    )
                }

                // A null payload, text that is not JSON or a missing key all give 0; for example
                // {"sessionDuration":1200} gives 1200.
                val sessionDuration = ndkCrash.payload?.let { crash ->
                    try {
                        val crashJson = JSONObject(crash)
                        crashJson.getLong("sessionDuration")
                    } catch (ex: JSONException) {
                        0L
                    }
                } ?: 0L

                // Listeners get the session directory name and the duration found above.
                OnSessionCrashedEventBus.getInstance().post(
                    NDKSessionCrashedEvent(
                        sessionDirName,
                        sessionDuration,
                    ),
                )

                getStackTraceFile(it)?.rename("stacktrace-mig.txt")
            }
            ?.let {
                // keep only the newest 100 ndk crashes
                try {
                    // In SQLite a LIMIT of -1 means no limit, so with OFFSET 100 the subquery
                    // picks every row after the 100 highest rowids; with 130 rows the 30 lowest
                    // are deleted, and with 100 or fewer nothing is.
                    DatabaseManager.getInstance().openDatabase().delete(
                        "ndk_crashes_table",
                        "rowid IN (SELECT rowid FROM ndk_crashes_table ORDER BY rowid DESC LIMIT ? OFFSET ?)",
                        arrayOf("-1", 100.toString()),
                    )
                } catch (e: Exception) {
                    IBGDiagnostics.reportNonFatalAndLog(
                        e,
                        "Error while triming NDK crashes: ${e.message}",
                        "BELMETOR-NDK",
                    )
                }
            }

        // setting consent for trimming old sessions and their corresponding crashes
        crashesDirectory.consentOnCleansing(1)
        // These consent calls sit outside the chain, so they run on every call, even when there
        // were no old sessions.
        reproScreenshotsDirectory.consentOnCleansing(1)
        hubDirectoryWatcher.consentOnCleansing(1)
    }

    companion object {
        /**
         * Builds <session>/ndk/stacktrace.txt and returns it only if it exists; the filter, the
         * read and the rename each call this and check existence again.
         */
        internal fun getStackTraceFile(sessionDirectory: File): File? =
            File(
                "${sessionDirectory.absolutePath}${File.separator}ndk${File.separator}stacktrace.txt",
            ).takeIf { it.exists() }
    }
}
