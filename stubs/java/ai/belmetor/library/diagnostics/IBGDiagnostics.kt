// Stand-in for the host SDK's non-fatal reporter: logs each non-fatal.
package ai.belmetor.library.diagnostics

import android.util.Log

object IBGDiagnostics {
    fun reportNonFatal(throwable: Throwable, message: String) {
        Log.e("BELMETOR-NONFATAL", message, throwable)
    }

    fun reportNonFatalAndLog(throwable: Throwable, message: String, tag: String) {
        reportNonFatal(throwable, message)
        Log.e(tag, message)
    }
}
