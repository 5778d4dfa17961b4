// Stand-in for the host SDK's NDK switch: the app posts ENABLED or DISABLED here.
package ai.belmetor.crash.eventbus

import ai.belmetor.library.Feature
import ai.belmetor.library.core.eventbus.EventBus

class NDKCrashReportingFeatureStateChange private constructor() : EventBus<Feature.State>() {
    companion object {
        private val instance = NDKCrashReportingFeatureStateChange()

        @JvmStatic
        fun getInstance() = instance
    }
}
