// Stand-in for the host SDK's service locator: preferences of the current context and the host's
// watched directories.
package ai.belmetor.library.internal.servicelocator

import ai.belmetor.library.WatchableSpansCacheDirectory
import ai.belmetor.library.logscollection.DataWatcher
import android.content.Context
import android.content.SharedPreferences

object CoreServiceLocator {
    private val reproScreenshotsCacheDir = WatchableSpansCacheDirectory("repro-screenshots")
    private val hubDataWatcher = DataWatcher()

    @JvmStatic
    fun getInstabugSharedPreferences(context: Context, name: String): SharedPreferences =
        context.getSharedPreferences(name, Context.MODE_PRIVATE)

    @JvmStatic
    fun getReproScreenshotsCacheDir() = reproScreenshotsCacheDir

    @JvmStatic
    fun getHubDataWatcher() = hubDataWatcher
}
