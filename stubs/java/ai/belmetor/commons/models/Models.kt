// Stand-in for the host SDK's incident models.
package ai.belmetor.commons.models

import android.content.Context
import java.io.File
import java.util.UUID

interface Incident {
    val metadata: IncidentMetadata
    val type: Type

    fun getSavingDirOnDisk(appContext: Context): File

    enum class Type { NDKCrash }
}

class IncidentMetadata(val uuid: String?) {
    companion object Factory {
        fun create() = IncidentMetadata(UUID.randomUUID().toString())

        fun create(uuid: String?) = IncidentMetadata(uuid)
    }
}
