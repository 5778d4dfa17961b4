// Stand-in for the host SDK's record of a sent crash, as handed to the app.
package ai.belmetor.crash.models

data class CrashMetadata(
    val crashId: String,
    val errorType: String,
    val incidentType: String,
    val errorMessage: String,
    val userAttributes: Map<String, String>?,
    val isRateLimited: Boolean,
)
