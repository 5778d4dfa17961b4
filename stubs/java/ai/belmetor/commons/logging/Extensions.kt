// Stand-in for the host SDK's logging helpers.
package ai.belmetor.commons.logging

import android.util.Log

fun logWarning(message: String) {
    Log.w("BELMETOR-COMMONS", message)
}

fun logVerbose(message: String) {
    Log.v("BELMETOR-COMMONS", message)
}
