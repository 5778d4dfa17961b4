package ai.belmetor.ndkcrash.di

import ai.belmetor.ndkcrash.configurations.NdkCrashConfigurationsImpl

internal object NdkConfigurationsProvider {
    /**
     * A factory lambda: each call builds new configurations.
     */
    val instance = {
        NdkCrashConfigurationsImpl()
    }
}
