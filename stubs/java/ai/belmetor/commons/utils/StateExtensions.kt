// Stand-in for the host SDK's state helpers. The hub's data and the repro-steps settings belong to
// the host, which has none here, so those two leave the state as it is.
package ai.belmetor.commons.utils

import ai.belmetor.library.WatchableSpansCacheDirectory
import ai.belmetor.library.model.State
import org.json.JSONObject

fun State.modifyWithHubData() = Unit

fun State.dropReproStepsIfNeeded(incidentType: Int) = Unit

/** The directory of the state's session in [directory], when it holds any screenshot. */
fun State.getScreenshotsDir(directory: WatchableSpansCacheDirectory, incidentType: Int) =
    directory.sessionDirectory(sessionId)?.takeIf { !it.listFiles().isNullOrEmpty() }

fun State.toUserAttributesMap(): Map<String, String>? =
    userAttributes?.let { JSONObject(it) }?.let { o -> o.keys().asSequence().associateWith { o.getString(it) } }
