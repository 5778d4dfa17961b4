// Stand-in for the host SDK's data watcher: records the plug-ins watching its data and their
// consent on cleansing.
package ai.belmetor.library.logscollection

import java.util.concurrent.ConcurrentHashMap

open class DataWatcher {
    /** Watcher id to whether it consented on cleansing. */
    val watchers = ConcurrentHashMap<Int, Boolean>()

    fun addWatcher(id: Int) {
        watchers[id] = false
    }

    fun removeWatcher(id: Int) {
        watchers.remove(id)
    }

    fun consentOnCleansing(id: Int) {
        watchers[id] = true
    }
}
