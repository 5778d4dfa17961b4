package ai.belmetor.ndkcrash.di

import ai.belmetor.commons.di.CommonsLocator
import ai.belmetor.library.internal.servicelocator.CoreServiceLocator
import ai.belmetor.ndkcrash.NDKCrashManagerImpl

internal object NdkCrashManagerProvider {
    /**
     * Each invocation builds a new manager; the cache directory and configurations come from
     * NdkCrashDi's lazy delegates.
     */
    val instance = {
        val ndkCacheDirectory by NdkCrashDi.cacheDirectoryLazy
        val ndkCrashConfigurations by NdkCrashDi.configurationsLazy
        NDKCrashManagerImpl(
            CommonsLocator.getCrashesCacheDir(),
            CoreServiceLocator.getReproScreenshotsCacheDir(),
            ndkCacheDirectory,
            CoreServiceLocator.getHubDataWatcher(),
            ndkCrashConfigurations,
        )
    }
}
