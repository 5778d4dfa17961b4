// Stand-in for the host SDK's core facade.
package ai.belmetor.library.core

import ai.belmetor.library.Belmetor
import ai.belmetor.library.util.DeviceStateProvider

object InstabugCore {
    /** The app version the host last ran under: here, the installed one. */
    @JvmStatic
    fun getLastAppVersion(): String? = Belmetor.getApplicationContext()?.let { DeviceStateProvider.getAppVersion(it) }
}
