// Stand-in for the host SDK's state report: the device and session facts sent with a crash.
package ai.belmetor.library.model

import ai.belmetor.library.util.DeviceStateProvider
import android.content.Context
import android.os.Build
import org.json.JSONObject
import java.io.Serializable

class State : Serializable {
    class StateItem<V>(val key: String?, val value: V)

    var appVersion: String? = null
    var uuid: String? = null
    var sessionId: String? = null
    var device: String? = null
    var osVersion: String? = null
    var userAttributes: String? = null
    var consoleLog: String? = null

    private fun items() = linkedMapOf(
        "app_version" to appVersion, "uuid" to uuid, "session_id" to sessionId, "device" to device,
        "os" to osVersion, "user_attributes" to userAttributes, "console_log" to consoleLog,
    )

    /** Every item but the logs; the user's attributes only with user identification on. */
    fun getStateItems(userIdentificationEnabled: Boolean): List<StateItem<*>> = items()
        .filterKeys { it != "console_log" && (userIdentificationEnabled || it != "user_attributes") }
        .map { StateItem(it.key, it.value) }

    val logsItems: List<StateItem<*>>
        get() = listOf(StateItem("console_log", consoleLog))

    fun toJson(): String = JSONObject(items().filterValues { it != null } as Map<*, *>).toString()

    fun fromJson(json: String?) {
        val o = JSONObject(json!!)
        fun read(key: String): String? = if (o.has(key)) o.getString(key) else null
        appVersion = read("app_version")
        uuid = read("uuid")
        sessionId = read("session_id")
        device = read("device")
        osVersion = read("os")
        userAttributes = read("user_attributes")
        consoleLog = read("console_log")
    }

    companion object {
        /** The facts that don't change within a run: device, OS and app version. */
        @JvmStatic
        fun getNonChangingState(context: Context?) = State().apply {
            device = Build.MANUFACTURER + " " + Build.MODEL
            osVersion = "Android SDK " + Build.VERSION.SDK_INT
            appVersion = context?.let { DeviceStateProvider.getAppVersion(it) }
        }
    }
}
