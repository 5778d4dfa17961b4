// Stand-in for the host SDK's percentage rollout: a feature on for the given share of devices.
package ai.belmetor.library.percentagefeatures

import org.json.JSONObject
import kotlin.random.Random

class PercentageFeature {
    var percentage = 0.0
    var isEnabled = false

    fun toJson(): String = JSONObject().put("percentage", percentage).put("enabled", isEnabled).toString()

    /** Malformed or missing JSON leaves the feature off. */
    fun fromJson(json: String?) {
        val o = runCatching { JSONObject(json!!) }.getOrNull() ?: return
        percentage = o.optDouble("percentage", 0.0)
        isEnabled = o.optBoolean("enabled", false)
    }
}

/** Rolls this device in or out of the rollout for the given share, 0 to 1. */
fun PercentageFeature.resolvePercentages(percentage: Float) {
    this.percentage = percentage.toDouble()
    isEnabled = Random.nextDouble() < percentage
}
