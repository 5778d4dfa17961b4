/*
 * Exposes an "ndk" subdirectory inside the parent's current session directory as a file cache
 * directory, or null when there is no session directory.
 */
package ai.belmetor.ndkcrash.cache

import ai.belmetor.commons.caching.FileCacheDirectory
import ai.belmetor.commons.caching.SessionCacheDirectory

import java.io.File

internal class NdkCacheDirectory(private val parentDir: SessionCacheDirectory) :
    FileCacheDirectory {
    override val fileDirectory: File?
        get() = parentDir.currentSessionDirectory?.let {
            File(it.absolutePath + File.separator + "ndk")
        }
}
