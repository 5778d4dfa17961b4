/*
 * Checks how the plug-in reacts to features responses, to the app's feature switch and to
 * debug-mode changes. The evidence comes from the native calls logged under BELMETOR-NDK-LIB, the
 * stored preferences, featureStates and the captor registry. Before each test, TestHost.reset
 * clears the state that persists between tests, and a new plug-in is initialised and started, so
 * the events posted here reach its subscriptions. Turning reporting off is expected to unregister
 * the native handler, stop captors, clear stored crashes and drop the plug-in's watcher entries.
 */
package ai.belmetor.ndkcrash

import ai.belmetor.commons.di.CommonsLocator
import ai.belmetor.crash.eventbus.NDKCrashReportingFeatureStateChange
import ai.belmetor.library.Feature
import ai.belmetor.library.core.eventbus.coreeventbus.IBGCoreEventSubscriber
import ai.belmetor.library.core.eventbus.coreeventbus.IBGSdkCoreEvent
import ai.belmetor.library.settings.SettingsManager
import ai.belmetor.library.settings.eventbus.InstabugDebugModeEventBus
import ai.belmetor.ndkcrash.TestHost.configs
import ai.belmetor.ndkcrash.TestHost.context
import ai.belmetor.ndkcrash.TestHost.nativeLines
import ai.belmetor.ndkcrash.configurations.NdkCrashConfigurationsImpl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FeatureStateTest {
    @Before
    fun setUp() {
        TestHost.reset()
        TestHost.plugin().apply { init(context) }.start(context)
    }

    private fun features(response: String?) = IBGCoreEventSubscriber.post(IBGSdkCoreEvent.FeaturesFetched(response))

    private fun switch(state: Feature.State) = NDKCrashReportingFeatureStateChange.getInstance().post(state)

    private fun ndkLogs() = ShadowLog.getLogsForTag("BELMETOR-NDK").map { it.msg }

    @Test
    fun serverFlagsTurnReportingOnThenOff() {
        features("""{"crashes":{"ndk":true,"ndk_v2":1.0}}""")
        // The same response arrives a second time. The expected list below still holds only one
        // register call, so a repeated enabled state does not register again.
        features("""{"crashes":{"ndk":true,"ndk_v2":1.0}}""")

        val ndkDirectory = File(CommonsLocator.getCrashesCacheDir().currentSessionDirectory, "ndk")
        assertTrue(ndkDirectory.isDirectory)
        assertEquals(
            listOf("setDebugEnabled false", "registerNDKCrashHandler appVersion= collectsFullReport=true", "setCrashDirectory $ndkDirectory"),
            nativeLines(),
        )
        // Availability from the response is persisted under NDK_CRASHES_FEATURE_AVAILABILITY.
        assertTrue(configs.prefs!!.getBoolean("NDK_CRASHES_FEATURE_AVAILABILITY", false))
        assertTrue(CommonsLocator.getCaptorsRegistry().started.isNotEmpty())

        // A stored crash is added so that turning reporting off can be shown to empty
        // ndk_crashes_table.
        TestHost.insertCrash("crashed-session")
        features("""{"crashes":{"ndk":false}}""")
        // Clean-up after turning off runs on the plug-in's queues, which are drained before the
        // table and watchers are read.
        TestHost.drain()
        assertEquals("unregisterNDKCrashHandler wasRegistered=true appVersion=", nativeLines().last())
        assertTrue(CommonsLocator.getCaptorsRegistry().started.isEmpty())
        assertEquals(emptyList<Any>(), TestHost.rows())
        // Entry 1 of each watched object goes back to null. By contrast, init sets it to false and
        // a migration sets it to true.
        assertEquals(listOf(null, null, null), TestHost.watched().map { it.watchers[1] })
    }

    @Test
    fun fullReportFollowsTheStoredRollout() {
        // The ndk_v2 value decides full reports: 0.0 gives collectsFullReport=false, while 1.0 in
        // the first test gives true.
        features("""{"crashes":{"ndk":true,"ndk_v2":0.0}}""")
        assertTrue(nativeLines().contains("registerNDKCrashHandler appVersion= collectsFullReport=false"))
    }

    @Test
    fun responseWithoutCrashesKeepsStoredValuesAndReevaluates() {
        configs.setFeatureAvailability(true)
        // The response has no "crashes" object. The stored availability survives, and the plug-in
        // is still evaluated, which registers the handler once.
        features("""{"other":{}}""")
        assertTrue(configs.prefs!!.getBoolean("NDK_CRASHES_FEATURE_AVAILABILITY", false))
        assertEquals(1, nativeLines().count { it.startsWith("registerNDKCrashHandler") })
    }

    @Test
    fun malformedOrMissingResponseChangesNothingButUpdatedReevaluates() {
        configs.setFeatureAvailability(true)
        features("not json")
        // Neither malformed JSON nor a null response triggers an evaluation, so no native line
        // appears.
        features(null)
        assertEquals(emptyList<String>(), nativeLines())

        // Features.Updated evaluates from the stored availability, so the handler is registered
        // even though no valid response arrived.
        IBGCoreEventSubscriber.post(IBGSdkCoreEvent.Features.Updated)
        assertEquals(1, nativeLines().count { it.startsWith("registerNDKCrashHandler") })
    }

    @Test
    fun appSwitchIsRefusedWhileCrashReportingIsOffOrTheFeatureUnavailable() {
        // Availability is unset here, so enabling is refused with the "wasn't enabled" log.
        switch(Feature.State.ENABLED)
        assertTrue(ndkLogs().any { it.startsWith("NDK crash reporting wasn't enabled") })

        configs.setFeatureAvailability(true)
        // With availability set but crash reporting off in the belmetor_crash preferences, the
        // switch is refused. Nothing is stored in featureStates and no native call is made.
        context.getSharedPreferences("belmetor_crash", 0).edit().putBoolean("crash_reporting_enabled", false).commit()
        switch(Feature.State.ENABLED)
        assertTrue(ndkLogs().contains("Can not enable NDK reporting while Crash reporting is disabled"))
        assertTrue(NdkCrashConfigurationsImpl.featureStates.isEmpty())
        assertEquals(emptyList<String>(), nativeLines())
    }

    @Test
    fun appSwitchStoresItsStateAndReevaluates() {
        configs.setFeatureAvailability(true)
        switch(Feature.State.ENABLED)
        // The app switch is stored under NDK_CRASHES_FEATURE_STATE, and the state is then
        // evaluated, which registers the handler.
        assertEquals(true, NdkCrashConfigurationsImpl.featureStates["NDK_CRASHES_FEATURE_STATE"])
        assertTrue(nativeLines().any { it.startsWith("registerNDKCrashHandler") })

        // Switching off stores false, unregisters the handler and makes isFeatureEnabled false
        // even though availability is still true.
        switch(Feature.State.DISABLED)
        assertEquals(false, NdkCrashConfigurationsImpl.featureStates["NDK_CRASHES_FEATURE_STATE"])
        assertTrue(nativeLines().last().startsWith("unregisterNDKCrashHandler"))
        assertFalse(TestHost.plugin().isFeatureEnabled)
    }

    @Test
    fun debugModeIsSentWhenReportingTurnsOnAndOnEachChange() {
        // Log level 3 makes the first setDebugEnabled call, sent when reporting turns on, pass
        // true; at the level reset leaves, the first test sees false. After that, each debug-mode
        // event forwards its own value.
        SettingsManager.getInstance().logLevel = 3
        features("""{"crashes":{"ndk":true}}""")
        InstabugDebugModeEventBus.getInstance().post(false)
        InstabugDebugModeEventBus.getInstance().post(true)
        assertEquals(listOf("setDebugEnabled true", "setDebugEnabled false", "setDebugEnabled true"), nativeLines().filter { it.startsWith("setDebug") })
    }
}
