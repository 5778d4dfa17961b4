package ai.belmetor.ndkcrash.di

import ai.belmetor.ndkcrash.configurations.NdkCrashSettingsHolder

internal object NdkConfigurationsProvider {
    /**
     * A factory lambda: each call builds a new settings holder.
     */
    val instance = {
        NdkCrashSettingsHolder()
    }
}
