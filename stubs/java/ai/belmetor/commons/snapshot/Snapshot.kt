// Stand-in for the host SDK's state snapshots: the captor writes the current session's state into
// the session's directory when started or forced, and a later session reads it back.
package ai.belmetor.commons.snapshot

import ai.belmetor.commons.di.CommonsLocator
import ai.belmetor.library.Belmetor
import ai.belmetor.library.internal.servicelocator.CoreServiceLocator
import ai.belmetor.library.model.State
import java.io.File
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/** The captors started, each under its origin and id. */
class CaptorsRegistry {
    val started = ConcurrentHashMap<Pair<Int, Int>, StateSnapshotCaptor>()

    fun start(originId: Int, captor: StateSnapshotCaptor) {
        started[originId to captor.id] = captor
        captor.capture()
    }

    fun stop(originId: Int, captorId: Int) {
        started.remove(originId to captorId)
    }

    fun force(originId: Int, captorId: Int) {
        started[originId to captorId]?.capture()
    }
}

class StateSnapshotCaptor private constructor() {
    val id = 1

    fun capture() {
        val context = Belmetor.getApplicationContext() ?: return
        val directory = CommonsLocator.getCrashesCacheDir().currentSessionDirectory ?: return
        val preferences = CoreServiceLocator.getInstabugSharedPreferences(context, "belmetor")
        val uuid = preferences.getString("uuid", null)
            ?: UUID.randomUUID().toString().also { preferences.edit().putString("uuid", it).apply() }
        val state = State.getNonChangingState(context).apply {
            this.uuid = uuid
            sessionId = directory.name
        }
        directory.mkdirs()
        File(directory, SNAPSHOT).writeText(state.toJson())
    }

    companion object Factory {
        private const val SNAPSHOT = "state_snapshot.json"

        operator fun invoke() = StateSnapshotCaptor()

        fun getStateSnapshot(sessionDirectory: File): State? =
            File(sessionDirectory, SNAPSHOT).takeIf { it.exists() }?.let { State().apply { fromJson(it.readText()) } }
    }
}

fun File.rename(name: String): Boolean = renameTo(File(parentFile, name))
