// Stand-in for the host SDK (not in this project): its entry point, its state and its watched
// cache directories. The host's own part sets the application context, the current session and
// the SDK state; every path is read from the current context at each call.
package ai.belmetor.library

import ai.belmetor.library.core.eventbus.InstabugStateEventBus
import ai.belmetor.library.logscollection.DataWatcher
import android.content.Context
import java.io.File

object Belmetor {
    private var applicationContext: Context? = null

    @JvmStatic
    var currentSessionId: String? = null

    @JvmStatic
    fun getApplicationContext(): Context? = applicationContext

    @JvmStatic
    fun setApplicationContext(context: Context?) {
        applicationContext = context
    }

    @JvmStatic
    fun isEnabled(): Boolean = BelmetorStateProvider.getInstance().state == BelmetorState.ENABLED
}

enum class BelmetorState { NOT_BUILT, BUILDING, ENABLED, DISABLED }

class BelmetorStateProvider private constructor() {
    /** Setting the state posts it on [InstabugStateEventBus]. */
    var state: BelmetorState = BelmetorState.NOT_BUILT
        set(value) {
            field = value
            InstabugStateEventBus.getInstance().post(value)
        }

    companion object {
        private val instance = BelmetorStateProvider()

        @JvmStatic
        fun getInstance() = instance
    }
}

class Feature {
    enum class State { ENABLED, DISABLED }
}

/** A cache directory holding one subdirectory per session, under the app's files directory. */
open class WatchableSpansCacheDirectory(private val name: String) : DataWatcher() {
    val root: File?
        get() = Belmetor.getApplicationContext()?.let { File(it.filesDir, "belmetor/$name") }

    fun sessionDirectory(sessionId: String?): File? = sessionId?.let { id -> root?.let { File(it, id) } }
}
