package ai.belmetor.ndkcrash.di

import ai.belmetor.commons.di.CommonsLocator
import ai.belmetor.ndkcrash.cache.NdkCacheDirectory

internal object NdkCacheDirectoryProvider {
    /**
     * Each call builds a new "ndk" directory view over the crashes cache's current session.
     */
    val instance = {
        NdkCacheDirectory(CommonsLocator.getCrashesCacheDir())
    }
}
