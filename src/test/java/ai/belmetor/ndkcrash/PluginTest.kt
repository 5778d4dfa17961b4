/*
 * Checks the plug-in's life cycle against the SDK state and its own feature switches. init stores
 * the app version, gives diagnostics the ndk incident type and sets the watcher entries. start
 * follows SDK state changes, registering or unregistering the native handler once per change until
 * stop. wake and sleep capture the state snapshot, and wake also points the native crash directory
 * at the session. isFeatureEnabled and the ndk diagnostics predicate require availability, the app
 * switch, the enabled SDK and crash reporting together.
 */
package ai.belmetor.ndkcrash

import ai.belmetor.commons.di.CommonsLocator
import ai.belmetor.commons.diagnostics.di.DiagnosticsLocator
import ai.belmetor.commons.diagnostics.event.CalibrationDiagnosticEvent
import ai.belmetor.library.BelmetorState
import ai.belmetor.library.BelmetorStateProvider
import ai.belmetor.ndkcrash.TestHost.configs
import ai.belmetor.ndkcrash.TestHost.context
import ai.belmetor.ndkcrash.TestHost.manager
import ai.belmetor.ndkcrash.TestHost.nativeLines
import ai.belmetor.ndkcrash.configurations.NdkCrashConfigurationsImpl
import ai.belmetor.ndkcrash.diagnostics.NdkIncidentType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PluginTest {
    @Before
    fun setUp() = TestHost.reset()

    /**
     * Counts native log lines with the given prefix, for example registerNDKCrashHandler calls.
     */
    private fun lines(prefix: String) = nativeLines().count { it.startsWith(prefix) }

    @Test
    fun initStoresLastAppVersionGivesDiagnosticsTheNdkTypeAndWatches() {
        // The version name set here, with the default version code 0, is stored as "3.1.0 (0)".
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).versionName = "3.1.0"

        TestHost.plugin().init(context)

        assertEquals("3.1.0 (0)", configs.prefs!!.getString("last_app_version", null))
        // After init, the diagnostics locator holds a getter whose incident type reports under
        // "ndk".
        assertEquals("ndk", DiagnosticsLocator.ndkIncidentTypeGetter!!().diagnosticsName)
        assertEquals(listOf(false, false, false), TestHost.watched().map { it.watchers[1] })
    }

    @Test
    fun startFollowsTheSdkStateOncePerChange() {
        val plugin = TestHost.startedWithNdk()
        assertTrue(manager.initialized)
        assertEquals(1, lines("registerNDKCrashHandler"))
        // Setting ENABLED while already enabled does not register the handler again.
        BelmetorStateProvider.getInstance().state = BelmetorState.ENABLED
        assertEquals(1, lines("registerNDKCrashHandler"))

        // DISABLED tears down: the manager is no longer initialised, its disposables are dropped,
        // the handler is unregistered once and the captors are stopped.
        BelmetorStateProvider.getInstance().state = BelmetorState.DISABLED
        assertFalse(manager.initialized)
        assertNull(manager.disposables)
        assertEquals(1, lines("unregisterNDKCrashHandler"))
        assertTrue(CommonsLocator.getCaptorsRegistry().started.isEmpty())

        BelmetorStateProvider.getInstance().state = BelmetorState.ENABLED
        // BUILDING after ENABLED does not tear down again, so two registers in total are expected.
        BelmetorStateProvider.getInstance().state = BelmetorState.BUILDING
        assertTrue(manager.initialized)
        assertEquals(2, lines("registerNDKCrashHandler"))

        // Stopping a different plug-in, or stopping this one twice, does not throw. After stop, a
        // DISABLED state no longer reaches the manager, which stays initialised.
        TestHost.plugin().stop()
        plugin.stop()
        plugin.stop()
        BelmetorStateProvider.getInstance().state = BelmetorState.DISABLED
        assertTrue(manager.initialized)
    }

    @Test
    fun startWithTheSdkDisabledStartsNothing() {
        // The SDK is disabled before start, so start neither initialises the manager nor calls
        // native code.
        BelmetorStateProvider.getInstance().state = BelmetorState.DISABLED
        TestHost.startedWithNdk()
        assertFalse(manager.initialized)
        assertEquals(emptyList<String>(), nativeLines())
    }

    @Test
    fun wakeStartsTheCaptorAndSetsUpTheCrashDirectoryOnlyWhenEnabled() {
        val plugin = TestHost.plugin()
        // Without availability, wake starts no captor and sets no crash directory.
        plugin.wake()
        TestHost.drain()
        assertTrue(CommonsLocator.getCaptorsRegistry().started.isEmpty())
        assertEquals(0, lines("setCrashDirectory"))

        configs.setFeatureAvailability(true)
        plugin.wake()
        TestHost.drain()
        // Once available, wake captures state_snapshot.json into the current session directory and
        // passes its ndk subdirectory to the native side.
        val session = CommonsLocator.getCrashesCacheDir().currentSessionDirectory!!
        assertTrue(File(session, "state_snapshot.json").exists())
        assertTrue(nativeLines().contains("setCrashDirectory ${File(session, "ndk").absolutePath}"))
        assertTrue(CommonsLocator.getCaptorsRegistry().started.isNotEmpty())
    }

    @Test
    fun sleepForcesTheCaptor() {
        TestHost.startedWithNdk()
        val snapshot = File(CommonsLocator.getCrashesCacheDir().currentSessionDirectory, "state_snapshot.json")
        // The snapshot is deleted so that its return can only come from sleep.
        assertTrue(snapshot.delete())
        TestHost.plugin().sleep()
        assertTrue(snapshot.exists())
    }

    @Test
    fun featureIsEnabledOnlyWhenEveryConditionHolds() {
        val plugin = TestHost.plugin()
        // A new plug-in reports 0 as its last activity time.
        assertEquals(0, plugin.lastActivityTime)
        assertFalse(plugin.isFeatureEnabled)
        configs.setFeatureAvailability(true)
        assertTrue(plugin.isFeatureEnabled)

        // An app switch stored as false overrides availability, and true restores it.
        NdkCrashConfigurationsImpl.featureStates["NDK_CRASHES_FEATURE_STATE"] = false
        assertFalse(plugin.isFeatureEnabled)
        NdkCrashConfigurationsImpl.featureStates["NDK_CRASHES_FEATURE_STATE"] = true
        assertTrue(plugin.isFeatureEnabled)

        BelmetorStateProvider.getInstance().state = BelmetorState.DISABLED
        assertFalse(plugin.isFeatureEnabled)
        BelmetorStateProvider.getInstance().state = BelmetorState.ENABLED

        // Crash reporting turned off in belmetor_crash disables the feature even with every other
        // condition met.
        context.getSharedPreferences("belmetor_crash", 0).edit().putBoolean("crash_reporting_enabled", false).commit()
        assertFalse(plugin.isFeatureEnabled)
    }

    @Test
    fun ndkDiagnosticsAreReportedOnlyWhileReportingIsEnabled() {
        val reporter = DiagnosticsLocator.getReporter()
        // Before availability is set, the ndk predicate is false and the reporter drops the event.
        reporter.report(CalibrationDiagnosticEvent(NdkIncidentType(), "captured"))
        assertTrue(reporter.reported.isEmpty())
        configs.setFeatureAvailability(true)
        assertTrue(NdkIncidentType().reportingPredicate())
        reporter.report(CalibrationDiagnosticEvent(NdkIncidentType(), "captured"))
        assertEquals(listOf("captured"), reporter.reported.map { it.action })
    }
}
