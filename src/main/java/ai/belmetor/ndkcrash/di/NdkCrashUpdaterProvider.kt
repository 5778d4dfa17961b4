package ai.belmetor.ndkcrash.di

import ai.belmetor.ndkcrash.cache.NdkCrashUpdater

internal object NdkCrashUpdaterProvider {
    /**
     * Each call builds a new updater of stored crashes.
     */
    val instance = {
        NdkCrashUpdater()
    }
}
