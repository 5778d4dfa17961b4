package ai.belmetor.ndkcrash.di

import ai.belmetor.ndkcrash.utils.NdkCrashFileManager

internal object NdkFileManagerProvider {
    /**
     * Each call builds a new file manager.
     */
    val instance = {
        NdkCrashFileManager()
    }
}
