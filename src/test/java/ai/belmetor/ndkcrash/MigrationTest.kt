/*
 * Checks that a new session turns the ndk/stacktrace.txt of earlier sessions into rows of
 * ndk_crashes_table. Each row carries a state file, attachments, a "captured" diagnostic and one
 * session-crashed event. A trace is migrated only once, and the table is trimmed to its newest 100
 * rows. Stale state files are removed. The events are gathered by a subscription added in setUp
 * and are read only after newSession has drained the plug-in's queues.
 */
package ai.belmetor.ndkcrash

import ai.belmetor.commons.diagnostics.di.DiagnosticsLocator
import ai.belmetor.library.core.eventbus.NDKSessionCrashedEvent
import ai.belmetor.library.core.eventbus.OnSessionCrashedEventBus
import ai.belmetor.ndkcrash.TestHost.configs
import ai.belmetor.ndkcrash.TestHost.context
import ai.belmetor.ndkcrash.TestHost.oldSession
import ai.belmetor.ndkcrash.TestHost.rows
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class MigrationTest {
    private val crashed = CopyOnWriteArrayList<NDKSessionCrashedEvent>()

    @Before
    fun setUp() {
        TestHost.reset()
        OnSessionCrashedEventBus.getInstance().subscribe { crashed += it }
    }

    /** A new session: the plug-in migrates old sessions, then tries to send (no backend here). */
    private fun newSession() {
        TestHost.startedWithNdk().wake()
        TestHost.drain()
    }

    private fun stateOf(row: Map<String, String?>) = JSONObject(File(row["state_file"]!!).readText())

    @Test
    fun crashOfAnOldSessionBecomesAStoredCrash() {
        val session = oldSession("old-1", snapshot = true, screenshot = true)
        // With no trace, this session is neither migrated nor deleted.
        val untouched = oldSession("old-2", trace = null)

        newSession()

        val row = rows().single()
        assertEquals("old-1", row["session_id"])
        assertEquals(TestHost.TRACE, row["crash_stack_trace"])
        assertEquals("0", row["sync_state"])
        assertTrue(row["uuid"]!!.isNotEmpty())
        assertEquals("old-1", stateOf(row).getString("session_id"))
        val attachment = rows("attachments").single()
        assertEquals("VISUAL_USER_STEPS", attachment["type"])
        // The old session's screenshot becomes a VISUAL_USER_STEPS attachment backed by a
        // non-empty local file.
        assertTrue(File(attachment["local_path"]!!).length() > 0)
        assertEquals(listOf("captured"), DiagnosticsLocator.getReporter().reported.map { it.action })
        // The duration, 73000, comes from the sessionDuration of TRACE.
        assertEquals(listOf(NDKSessionCrashedEvent("old-1", 73000)), crashed)
        // The trace is renamed to stacktrace-mig.txt rather than left in place. The second
        // newSession below therefore finds nothing new to store and posts no second event.
        assertTrue(File(session, "ndk/stacktrace-mig.txt").exists())
        assertFalse(File(session, "ndk/stacktrace.txt").exists())
        assertTrue(untouched.exists())
        assertEquals(listOf(true, true, true), TestHost.watched().map { it.watchers[1] })

        newSession()
        assertEquals(1, rows().size)
        assertEquals(1, crashed.size)
    }

    @Test
    fun withoutSnapshotTheAppVersionComesFromTheTraceElseFromTheLastOne() {
        configs.setLastAppVersion("2.0 (20)")
        oldSession("old-1")
        oldSession("old-2", trace = """{"signalName":"SIGABRT","signalDesc":"Abort","backtrace":[]}""")

        newSession()

        // Rows come back in rowid order. old-1 has no snapshot and takes "3.1.0 (310)" from the
        // trace's appVersion. old-2's trace has no appVersion, so it falls back to the stored last
        // version "2.0 (20)".
        assertEquals(listOf("3.1.0 (310)", "2.0 (20)"), rows().map { stateOf(it).getString("app_version") })
        assertEquals(2, crashed.size)
        // A trace without sessionDuration gives a duration of 0.
        assertEquals(0, crashed.single { it.sessionId == "old-2" }.sessionDuration)
    }

    @Test
    fun tableIsTrimmedToTheNewest100() {
        // 130 stored rows plus 1 migrated row make 131. Keeping the newest 100 drops stored-0
        // through stored-30, so stored-31 comes first and old-1 last.
        repeat(130) { TestHost.insertCrash("stored-$it") }
        oldSession("old-1")

        newSession()

        val sessions = rows().map { it["session_id"] }
        assertEquals(100, sessions.size)
        assertEquals("stored-31", sessions.first())
        assertEquals("old-1", sessions.last())
    }

    @Test
    fun staleStateFilesAreDeletedUnlessAStoredCrashNamesThem() {
        val root = context.filesDir.parentFile!!
        // State files sit next to filesDir under the "files:ndk_crash_state:" prefix. Only the
        // file name of the stored path is matched: "/some/where/kept.txt" keeps kept.txt although
        // the directories differ.
        val kept = File(root, "files:ndk_crash_state:kept.txt").apply { writeText("{}") }
        val stale = File(root, "files:ndk_crash_state:stale.txt").apply { writeText("{}") }
        val other = File(root, "other.txt").apply { writeText("{}") }
        TestHost.insertCrash("stored", stateFile = "/some/where/kept.txt")

        newSession()

        assertTrue(kept.exists())
        assertFalse(stale.exists())
        // A file without the prefix is left alone.
        assertTrue(other.exists())
    }
}
