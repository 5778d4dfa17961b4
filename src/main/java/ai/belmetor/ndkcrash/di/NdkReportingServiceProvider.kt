package ai.belmetor.ndkcrash.di

import ai.belmetor.ndkcrash.utils.NdkCrashFileManager

internal object NdkReportingServiceProvider {
    /**
     * Each call builds a new file manager.
     */
    val instance = {
        NdkCrashFileManager()
    }
}
