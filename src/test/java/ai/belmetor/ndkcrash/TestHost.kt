/*
 * Shared fixture for the plug-in tests, with every test calling reset first. plugin() records each
 * instance so that reset can stop it. startedWithNdk sets availability before start. drain waits
 * out the plug-in's ordered queue and then the crash networking executor. oldSession and
 * insertCrash seed crash directories and table rows. rows, nativeLines and watched let tests read
 * back what the plug-in did.
 */
package ai.belmetor.ndkcrash

import ai.belmetor.commons.di.CommonsLocator
import ai.belmetor.commons.diagnostics.di.DiagnosticsLocator
import ai.belmetor.commons.snapshot.StateSnapshotCaptor
import ai.belmetor.library.Belmetor
import ai.belmetor.library.BelmetorState
import ai.belmetor.library.BelmetorStateProvider
import ai.belmetor.library.Feature
import ai.belmetor.library.internal.servicelocator.CoreServiceLocator
import ai.belmetor.library.internal.storage.cache.db.DatabaseManager
import ai.belmetor.library.settings.SettingsManager
import ai.belmetor.library.util.threading.PoolProvider
import ai.belmetor.ndkcrash.configurations.NdkCrashConfigurationsImpl
import ai.belmetor.ndkcrash.di.NdkCrashDi
import android.app.Application
import android.content.ContentValues
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Does the host's part for a test. The plug-in's DI keeps its objects for the whole process, so
 * [reset] also clears what the last test left in them and in the host stand-in.
 */
object TestHost {
    /**
     * Default trace payload. It has one null backtrace entry, a sessionDuration of 73000, a
     * version, a pageSize and an appVersion, which the tests expect to reappear in stored rows and
     * sent reports.
     */
    const val TRACE = """{"signalName":"SIGSEGV","signalDesc":"Segmentation violation","backtrace":["#00 pc 01 libgame.so",null,"#01 pc 02 libgame.so"],"sessionDuration":73000,"version":"1.2","pageSize":4096,"appVersion":"3.1.0 (310)"}"""

    /**
     * Every plug-in made through plugin() is kept here so reset can stop it. A leftover started
     * plug-in would otherwise keep following SDK state changes in later tests.
     */
    private val plugins = mutableListOf<NDKCrashPlugin>()
    /**
     * Cast to the implementation so tests can read and reset its initialized, disposables and
     * featureState fields.
     */
    val manager get() = NdkCrashDi.ndkCrashManagerLazy.value as NDKCrashManagerImpl
    val configs get() = NdkCrashDi.configurationsLazy.value as NdkCrashConfigurationsImpl
    lateinit var context: Application

    fun reset() {
        context = RuntimeEnvironment.getApplication()
        Belmetor.setApplicationContext(context)
        // Draining comes first, so work queued by the previous test finishes before its state is
        // cleared.
        drain()
        ShadowLog.clear()
        plugins.forEach { it.stop() }
        plugins.clear()
        // Both disposables are disposed and nulled so no subscription from an earlier test still
        // fires.
        manager.disposables?.dispose()
        manager.disposables = null
        manager.coreDisposables?.dispose()
        manager.coreDisposables = null
        manager.initialized = false
        manager.featureState = Feature.State.DISABLED
        Belmetor.currentSessionId = "session-now"
        BelmetorStateProvider.getInstance().state = BelmetorState.ENABLED
        // Clears availability, the last app version and the rate-limit values stored by earlier
        // tests.
        configs.prefs!!.edit().clear().commit()
        NdkCrashConfigurationsImpl.featureStates.clear()
        SettingsManager.getInstance().logLevel = 0
        DiagnosticsLocator.getReporter().reported.clear()
        CommonsLocator.getCrashMetadataCallback().sent.clear()
        CommonsLocator.getCaptorsRegistry().started.clear()
        // Clears every watcher entry, so init's false and a migration's true can be checked from
        // scratch.
        watched().forEach { it.watchers.clear() }
        // Without this property, sending has no backend until a test sets one.
        System.clearProperty("belmetor.api.url")
    }

    /** The host's directories and data that the plug-in watches. */
    fun watched() = listOf(CommonsLocator.getCrashesCacheDir(), CoreServiceLocator.getReproScreenshotsCacheDir(), CoreServiceLocator.getHubDataWatcher())

    fun plugin() = NDKCrashPlugin().also { plugins += it }

    /** A started plug-in with NDK crash reporting available, as a features response leaves it. */
    fun startedWithNdk(): NDKCrashPlugin {
        configs.setFeatureAvailability(true)
        return plugin().also { it.start(context) }
    }

    /** Waits for the plug-in's ordered queue, then for the crash sending it scheduled. */
    fun drain() {
        // The order matters: tasks on the ordered queue schedule the sending on the networking
        // executor, so that executor is awaited second. Each wait fails after 30 seconds.
        for (post in listOf<(Runnable) -> Unit>(
            { PoolProvider.postOrderedIOTask("ndk-op-queue", it) },
            { PoolProvider.getNetworkingSingleThreadExecutor("CRASH").execute(it) },
        )) {
            val done = CountDownLatch(1)
            post(Runnable { done.countDown() })
            check(done.await(30, TimeUnit.SECONDS))
        }
    }

    fun nativeLines(): List<String> = ShadowLog.getLogsForTag("BELMETOR-NDK-LIB").map { it.msg }

    /** A previous session that crashed with [trace]; with [snapshot] its state was captured, with [screenshot] it left one. */
    fun oldSession(name: String, trace: String? = TRACE, snapshot: Boolean = false, screenshot: Boolean = false): File {
        // The session directory is made under the crashes cache, where migration looks for earlier
        // sessions.
        val directory = CommonsLocator.getCrashesCacheDir().sessionDirectory(name)!!.apply { mkdirs() }
        trace?.let { File(directory, "ndk").apply { mkdirs() }.resolve("stacktrace.txt").writeText(it) }
        if (snapshot) {
            // The snapshot is captured under the old session's id, and the id is then put back to
            // the "session-now" value that reset sets.
            Belmetor.currentSessionId = name
            StateSnapshotCaptor().capture()
            Belmetor.currentSessionId = "session-now"
        }
        if (screenshot) {
            // The screenshot goes into the old session's directory of the repro screenshots cache,
            // which migration turns into an attachment.
            CoreServiceLocator.getReproScreenshotsCacheDir().sessionDirectory(name)!!.apply { mkdirs() }
                .resolve("step1.png").writeBytes(byteArrayOf(1, 2, 3))
        }
        return directory
    }

    fun insertCrash(sessionId: String, syncState: Int = 0, payload: String? = TRACE, stateFile: String? = null) {
        DatabaseManager.getInstance().openDatabase().insertWithOnConflict(
            "ndk_crashes_table",
            null,
            ContentValues().apply {
                put("session_id", sessionId)
                put("sync_state", syncState)
                put("crash_stack_trace", payload)
                put("state_file", stateFile)
                // Each row's uuid is derived from its session id, for example "uuid-stored".
                put("uuid", "uuid-$sessionId")
            },
        )
    }

    /**
     * Rows are read in rowid order, so in insertion order, with every column as a string: a
     * sync_state of 0 comes back as "0".
     */
    fun rows(table: String = "ndk_crashes_table"): List<Map<String, String?>> =
        DatabaseManager.getInstance().openDatabase().query(table, null, null, null, null, null, "rowid").use { c ->
            generateSequence { if (c.moveToNext()) c.columnNames.associateWith { c.getString(c.getColumnIndexOrThrow(it)) } else null }.toList()
        }
}
