// Stand-in for the host SDK's caches: the crashes' session directories and the disk layout of
// incidents, under the current context's files directory.
package ai.belmetor.commons.caching

import ai.belmetor.library.Belmetor
import ai.belmetor.library.WatchableSpansCacheDirectory
import android.content.Context
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

interface FileCacheDirectory {
    val fileDirectory: File?
}

/** One directory per session; the current session is the host's, every other one is old. */
class SessionCacheDirectory(name: String) : WatchableSpansCacheDirectory(name) {
    val currentSessionDirectory: File?
        get() = sessionDirectory(Belmetor.currentSessionId)

    val oldSessionsDirectories: List<File>
        get() = root?.listFiles()?.filter { it.isDirectory && it.name != Belmetor.currentSessionId }.orEmpty()
}

object DiskHelper {
    @JvmStatic
    fun getIncidentSavingDirectory(context: Context, type: String, directoryName: String) =
        File(context.filesDir, "belmetor/incidents/$type/$directoryName")

    fun getIncidentStateFileJson(directory: File, name: String) = File(directory, "$name.json")

    /** Zips the screenshots into the incident's directory: the zip's path (null on failure), and that it is removed after upload. */
    fun getReproScreenshotsZipPath(context: Context, sessionId: String, incidentDirectory: File, screenshots: File): Pair<String?, Boolean> =
        runCatching {
            incidentDirectory.mkdirs()
            val zip = File(incidentDirectory, "repro_steps_$sessionId.zip")
            ZipOutputStream(zip.outputStream()).use { out ->
                screenshots.listFiles()?.forEach { file ->
                    out.putNextEntry(ZipEntry(file.name))
                    file.inputStream().use { it.copyTo(out) }
                }
            }
            zip.path to true
        }.getOrDefault(null to false)
}
