/*
 * Runs the NDK crash plug-in end to end under Robolectric, with the SDK enabled and a fixed
 * current session id. It prints each crash that the session-crashed bus reports. After the wake it
 * waits on two queues in turn: first the plug-in's ordered I/O queue, then the crash networking
 * executor. Only then does it read the backend answers that the crash metadata callback collected
 * and the rows left in ndk_crashes_table. Traces must be copied before wake, and both waits must
 * end before anything is read.
 */
package ai.belmetor.ndkcrash.example

import ai.belmetor.commons.di.CommonsLocator
import ai.belmetor.library.Belmetor
import ai.belmetor.library.BelmetorState
import ai.belmetor.library.BelmetorStateProvider
import ai.belmetor.library.core.eventbus.OnSessionCrashedEventBus
import ai.belmetor.library.core.eventbus.coreeventbus.IBGCoreEventSubscriber
import ai.belmetor.library.core.eventbus.coreeventbus.IBGSdkCoreEvent
import ai.belmetor.library.internal.storage.cache.db.DatabaseManager
import ai.belmetor.library.util.threading.PoolProvider
import ai.belmetor.ndkcrash.NDKCrashPlugin
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Does the host's part around the plug-in: each file of -Dstacktraces (JSON, as the native library
 * writes it) becomes ndk/stacktrace.txt of a previous session; the plug-in is started, given the
 * features response of -Dfeatures, and woken for a new session, which sends the crashes to the
 * backend at -Dbelmetor.api.url.
 */
@RunWith(RobolectricTestRunner::class)
class NdkCrashExample {
    @Test
    fun run() {
        ShadowLog.stream = System.out
        val context = RuntimeEnvironment.getApplication()
        Belmetor.setApplicationContext(context)
        Belmetor.currentSessionId = "session-now"
        BelmetorStateProvider.getInstance().state = BelmetorState.ENABLED
        // Blank entries are dropped, so an unset or empty property copies nothing. The index keeps
        // the traces apart: two paths land in session-previous-0 and session-previous-1.
        System.getProperty("stacktraces").orEmpty().split(',').filter { it.isNotBlank() }.forEachIndexed { i, path ->
            val ndk = File(CommonsLocator.getCrashesCacheDir().root, "session-previous-$i/ndk").apply { mkdirs() }
            // Kotlin's copyTo does not overwrite by default, so a stacktrace.txt already in place
            // makes this throw.
            File(path).copyTo(File(ndk, "stacktrace.txt"))
        }
        OnSessionCrashedEventBus.getInstance().subscribe { println("example: stored crash of ${it.sessionId}, session lasted ${it.sessionDuration} ms") }

        val plugin = NDKCrashPlugin()
        plugin.init(context)
        plugin.start(context)
        // A null property posts a null response. The tests show that a null response leaves the
        // plug-in's state unchanged.
        IBGCoreEventSubscriber.post(IBGSdkCoreEvent.FeaturesFetched(System.getProperty("features")))
        plugin.wake()
        // The ordered queue is drained first because work on it schedules the sending on the
        // networking executor. Waiting on that executor alone could return before anything had
        // been queued there.
        await { PoolProvider.postOrderedIOTask("ndk-op-queue", it) }
        await { PoolProvider.getNetworkingSingleThreadExecutor("CRASH").execute(it) }

        CommonsLocator.getCrashMetadataCallback().sent.forEach { println("example: backend answered $it") }
        // All columns and rows are read, and columns 0 and 3 are taken by position. The printout
        // therefore follows the table's column order.
        DatabaseManager.getInstance().openDatabase().query("ndk_crashes_table", null, null, null, null, null, null).use {
            println("example: ${it.count} crash(es) left in ndk_crashes_table")
            while (it.moveToNext()) println("example: left ${it.getString(0)} sync_state=${it.getInt(3)}")
        }
        plugin.stop()
    }

    /**
     * Posts a task that counts the latch down on the given queue, so the latch opens only after
     * the work queued there ahead of it. The run fails if that takes longer than 60 seconds.
     */
    private fun await(post: (Runnable) -> Unit) {
        val done = CountDownLatch(1)
        post(Runnable { done.countDown() })
        check(done.await(60, TimeUnit.SECONDS)) { "the plug-in's queue did not finish" }
    }
}
