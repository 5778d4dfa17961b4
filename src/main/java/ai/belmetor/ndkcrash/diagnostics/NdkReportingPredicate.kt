package ai.belmetor.ndkcrash.diagnostics

import ai.belmetor.ndkcrash.NDKCrashManagerImpl
import ai.belmetor.ndkcrash.di.NdkCrashDi

/**
 * "ndk" calibration diagnostics are reported while NDK crash reporting is enabled.
 */
object NdkReportingPredicate : () -> Boolean {
    override fun invoke(): Boolean = (NdkCrashDi.ndkCrashManagerLazy.value as NDKCrashManagerImpl).isNdkCrashReportingEnabled
}
