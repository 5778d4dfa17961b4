// Stand-in for the host SDK's logger (to the Android log) and device facts.
package ai.belmetor.library.util

import android.content.Context
import android.util.Log

object BelmetorSDKLogger {
    @JvmStatic
    fun d(tag: String, message: String) {
        Log.d(tag, message)
    }

    @JvmStatic
    fun v(tag: String, message: String) {
        Log.v(tag, message)
    }

    @JvmStatic
    @JvmOverloads
    fun e(tag: String, message: String, throwable: Throwable? = null) {
        Log.e(tag, message, throwable)
    }
}

object DeviceStateProvider {
    /** "versionName (versionCode)" of the installed app; "" when it has no version name. */
    @JvmStatic
    fun getAppVersion(context: Context): String = context.packageManager.getPackageInfo(context.packageName, 0)
        .let { info -> info.versionName?.let { "$it (${info.longVersionCode})" }.orEmpty() }
}
