// Stand-in for the host SDK's debug-mode bus: posts whether debug mode is on.
package ai.belmetor.library.settings.eventbus

import ai.belmetor.library.core.eventbus.EventBus

class InstabugDebugModeEventBus private constructor() : EventBus<Boolean>() {
    companion object {
        private val instance = InstabugDebugModeEventBus()

        @JvmStatic
        fun getInstance() = instance
    }
}
