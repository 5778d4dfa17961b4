/*
 * Supplies a factory lambda that builds a new NdkCrashMigrator on each call, wiring the crashes,
 * repro screenshots and hub data stores from the service locators with the configurations from
 * NdkCrashDi.
 */
package ai.belmetor.ndkcrash.di

import ai.belmetor.commons.di.CommonsLocator
import ai.belmetor.library.internal.servicelocator.CoreServiceLocator
import ai.belmetor.ndkcrash.migration.NdkCrashMigrator
import ai.belmetor.ndkcrash.models.NdkCrashModelsHolder

internal object NdkMigrationProvider {
    val instance = {
        val ndkCrashConfigurations by NdkCrashDi.configurationsLazy
        NdkCrashMigrator(
            crashesDirectory = CommonsLocator.getCrashesCacheDir(),
            reproScreenshotsDirectory = CoreServiceLocator.getReproScreenshotsCacheDir(),
            hubDirectoryWatcher = CoreServiceLocator.getHubDataWatcher(),
            crashFactory = NdkCrashModelsHolder(),
            ndkConfigurationManager = ndkCrashConfigurations,
        )
    }
}
