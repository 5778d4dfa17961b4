// Stand-in for the host SDK's settings.
package ai.belmetor.library.settings

class SettingsManager private constructor() {
    var logLevel = 0

    companion object {
        private val instance = SettingsManager()

        @JvmStatic
        fun getInstance() = instance
    }
}
