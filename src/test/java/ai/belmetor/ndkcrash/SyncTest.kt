/*
 * Checks how stored NDK crashes are sent to a CrashBackend started on a free local port, whose
 * address becomes belmetor.api.url. One test drives NdkCrashReportCallbacks directly, another
 * drives the sync manager directly, and the rest start the plug-in. The checks cover the report's
 * fields and its logs and attachment uploads. After a success, rows, attachments and incident
 * files must be gone. Rate limiting must either drop the crash or keep it marked, and a failed
 * send must be retried when the network comes back. tearDown drains the queues before stopping the
 * server, so no sending is still pending against it.
 */
package ai.belmetor.ndkcrash

import ai.belmetor.backend.CrashBackend
import ai.belmetor.commons.di.CommonsLocator
import ai.belmetor.commons.diagnostics.di.DiagnosticsLocator
import ai.belmetor.commons.models.IncidentMetadata
import ai.belmetor.commons.utils.RATE_LIMITED_ID_PREFIX
import ai.belmetor.library.core.eventbus.coreeventbus.IBGCoreEventSubscriber
import ai.belmetor.library.core.eventbus.coreeventbus.IBGSdkCoreEvent
import ai.belmetor.library.model.Attachment
import ai.belmetor.library.networkv2.RequestResponse
import ai.belmetor.ndkcrash.TestHost.configs
import ai.belmetor.ndkcrash.TestHost.context
import ai.belmetor.ndkcrash.TestHost.insertCrash
import ai.belmetor.ndkcrash.TestHost.oldSession
import ai.belmetor.ndkcrash.TestHost.rows
import ai.belmetor.ndkcrash.di.NdkCrashDi
import ai.belmetor.ndkcrash.models.NdkCrashIncident
import ai.belmetor.ndkcrash.sync.NdkCrashReportCallbacks
import android.net.Uri
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SyncTest {
    private var backend: CrashBackend? = null

    @Before
    fun setUp() = TestHost.reset()

    @After
    fun tearDown() {
        TestHost.drain()
        backend?.stop()
    }

    /**
     * Port 0 lets the server choose a port, which is read back from it.port for the URL. The
     * rate-limit test passes limit 0.
     */
    private fun backend(limit: Int = 100) = CrashBackend(0, limit, 60).also {
        backend = it
        System.setProperty("belmetor.api.url", "http://localhost:${it.port}")
    }

    private fun newSession() {
        TestHost.startedWithNdk().wake()
        TestHost.drain()
    }

    private fun sentMetadata() = CommonsLocator.getCrashMetadataCallback().sent.single()

    @Test
    fun storedCrashGoesUpWithItsLogsAndAttachmentsAndLeavesNothingBehind() {
        val backend = backend()
        oldSession("old-1", snapshot = true, screenshot = true)
        // The row already at sync_state 2 is not sent: the backend receives only old-1's crash.
        // That row is also gone by the end.
        insertCrash("already-sent", syncState = 2)

        newSession()

        val (id, crash) = backend.crashes.entries.single()
        val report = JSONObject(crash.report)
        val uuid = context.getSharedPreferences("belmetor", 0).getString("uuid", null)
        assertEquals(false, report.getBoolean("handled"))
        assertEquals("1.2", report.getString("ndkVersion"))
        assertEquals(4096, report.getInt("pageSize"))
        // The null entry of TRACE's backtrace is dropped, and the single thread is marked as
        // crashed.
        assertEquals(
            """[{"crashed":true,"stacktrace":["#00 pc 01 libgame.so","#01 pc 02 libgame.so"]}]""",
            report.getJSONArray("threads").toString(),
        )
        // The title joins signalName with signalDesc in parentheses.
        assertEquals("SIGSEGV (Segmentation violation)", report.getString("title"))
        assertEquals(73000, report.getInt("duration"))
        // The report's UUID is the one stored under "uuid" in the belmetor preferences, not the
        // row's own uuid.
        assertEquals(uuid, report.getString("UUID"))
        assertEquals("old-1", report.getString("session_id"))
        assertEquals(1, report.getInt("attachments_count"))
        assertTrue(report.getString("id").isNotEmpty())
        assertEquals(uuid, JSONObject(crash.logs).getString("UUID"))
        // The attachment upload is named after the session, as repro_steps_old-1.zip.
        assertEquals(listOf("repro_steps_old-1.zip"), crash.attachments)

        assertEquals(id, sentMetadata().crashId)
        assertFalse(sentMetadata().isRateLimited)
        assertEquals(listOf("captured", "synced"), DiagnosticsLocator.getReporter().reported.map { it.action })
        assertEquals(emptyList<Any>(), rows())
        assertEquals(emptyList<Any>(), rows("attachments"))
        // The incident's directory under filesDir is removed after a successful sync.
        assertFalse(File(context.filesDir, "belmetor/incidents/NDKCrash/old-1").exists())
    }

    @Test
    fun payloadWithoutBacktraceStillSendsVersionAndPageSize() {
        val backend = backend()
        // This payload has no backtrace, signalDesc or sessionDuration, so threads, title and
        // duration are left out of the report.
        insertCrash("stored", payload = """{"signalName":"SIGABRT","version":"1.2","pageSize":4096}""")

        newSession()

        val report = JSONObject(backend.crashes.values.single().report)
        assertEquals("1.2", report.getString("ndkVersion"))
        assertEquals(4096, report.getInt("pageSize"))
        assertFalse(report.has("threads") || report.has("title") || report.has("duration"))
    }

    @Test
    fun rateLimitedReportStoresTheWindowAndDropsTheCrash() {
        backend(limit = 0)
        insertCrash("stored")

        newSession()

        // The window is stored as the request start plus 60_000 ms, and the rate-limited crash is
        // removed.
        val start = configs.prefs!!.getLong("last_ndk_crash_request_started_at", 0)
        assertTrue(start > 0)
        assertEquals(start + 60_000, configs.prefs!!.getLong("ndk_crashes_rate_limited_until", 0))
        assertEquals(emptyList<Any>(), rows())
    }

    @Test
    fun crashIsKeptAndMarkedRateLimitedWhileTheWindowIsOpen() {
        val backend = backend()
        // A request started a second ago with a rate-limit window set keeps the window open for
        // this start.
        configs.setLastNdkCrashRequestStartedAt(System.currentTimeMillis() - 1000)
        configs.setRateLimitedUntil(60)
        insertCrash("stored")

        // There is no wake here: start alone leads to a sync attempt, as the metadata below shows.
        TestHost.startedWithNdk()
        TestHost.drain()

        assertTrue(backend.crashes.isEmpty())
        assertTrue(sentMetadata().isRateLimited)
        // Inside the window nothing reaches the backend. The metadata still goes out, with a
        // prefixed id, and the row stays at sync_state 0.
        assertTrue(sentMetadata().crashId.startsWith(RATE_LIMITED_ID_PREFIX))
        assertEquals(listOf("0"), rows().map { it["sync_state"] })
    }

    @Test
    fun idWithTheRateLimitedPrefixDropsTheCrash() {
        insertCrash("stored")
        val incident = NdkCrashIncident("stored", IncidentMetadata.create("uuid-stored")).apply { payload = TestHost.TRACE }

        // The callbacks are invoked directly with an id carrying the rate-limited prefix, which is
        // enough to drop the row.
        NdkCrashReportCallbacks(NdkCrashDi.syncManagerLazy.value, incident)
            .onSucceeded(RequestResponse(200, """{"id":"${RATE_LIMITED_ID_PREFIX}1"}"""))

        assertTrue(sentMetadata().isRateLimited)
        assertEquals(emptyList<Any>(), rows())
    }

    @Test
    fun failedReportIsKeptAndSentOnceTheNetworkIsBack() {
        // No server answers at this address, so the report fails and the row stays at sync_state
        // 0.
        System.setProperty("belmetor.api.url", "http://localhost:9")
        insertCrash("stored")
        newSession()
        assertEquals(listOf("0"), rows().map { it["sync_state"] })

        val backend = backend()
        // NetworkActivated makes the plug-in retry the stored crash against the backend that now
        // runs.
        IBGCoreEventSubscriber.post(IBGSdkCoreEvent.NetworkActivated)
        TestHost.drain()
        assertEquals(1, backend.crashes.size)
        assertEquals(emptyList<Any>(), rows())
    }

    @Test
    fun failedAttachmentUploadReencryptsAndKeepsTheCrash() {
        backend()
        insertCrash("stored")
        val file = File(context.filesDir, "steps.zip").apply { writeBytes(byteArrayOf(1)) }
        val incident = NdkCrashIncident("stored", IncidentMetadata.create("uuid-stored")).apply {
            // The incident is set at sync state 2 with a token the backend does not know, so the
            // attachment upload is expected to fail.
            syncStatus = 2
            temporaryServerToken = "unknown-id"
            addAttachment(Uri.fromFile(file), Attachment.Type.VISUAL_USER_STEPS, true)
        }

        NdkCrashDi.syncManagerLazy.value.sendCrashAttachments(incident)

        // After the failure the attachment is encrypted again, its file stays, and the crash row
        // is kept.
        assertTrue(incident.attachments.single().isEncrypted)
        assertTrue(file.exists())
        assertEquals(1, rows().size)
    }
}
