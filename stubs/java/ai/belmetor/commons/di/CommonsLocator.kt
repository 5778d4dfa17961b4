// Stand-in for the host SDK's commons service locator.
package ai.belmetor.commons.di

import ai.belmetor.commons.caching.SessionCacheDirectory
import ai.belmetor.commons.snapshot.CaptorsRegistry
import ai.belmetor.crash.models.CrashMetadata
import java.util.concurrent.CopyOnWriteArrayList

class ConfigurationsProvider {
    val userIdentificationEnabled = true
}

/** Records each crash the plug-ins report as sent, as the host hands them to the app. */
class CrashMetadataCallback {
    val sent = CopyOnWriteArrayList<CrashMetadata>()

    fun onCrashSent(metadata: CrashMetadata) {
        sent += metadata
    }
}

object CommonsLocator {
    private val crashesCacheDir = SessionCacheDirectory("crashes")
    private val captorsRegistry = CaptorsRegistry()
    private val configurationsProvider = ConfigurationsProvider()
    private val crashMetadataCallback = CrashMetadataCallback()

    @JvmStatic
    fun getCrashesCacheDir() = crashesCacheDir

    @JvmStatic
    fun getCaptorsRegistry() = captorsRegistry

    fun getConfigurationsProvider() = configurationsProvider

    fun getCrashMetadataCallback() = crashMetadataCallback
}
