package ai.belmetor.ndkcrash.di

import ai.belmetor.ndkcrash.sync.NdkCrashSyncManager

internal object NdkSyncManagerProvider {
    /**
     * Each call builds a new sync manager.
     */
    val instance = {
        NdkCrashSyncManager()
    }
}
