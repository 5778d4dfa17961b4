/*
 * Holds lazily created NDK crash components as static Lazy values. Each one builds its value from
 * a provider's initializer on the first getValue and returns that same value afterward.
 * incidentReporterLazy is the same object as syncManagerLazy, so both give one sync manager.
 */
package ai.belmetor.ndkcrash.di;

import ai.belmetor.commons.caching.FileCacheDirectory;
import ai.belmetor.ndkcrash.NDKCrashManager;
import ai.belmetor.ndkcrash.cache.NdkCrashUpdater;
import ai.belmetor.ndkcrash.configurations.NdkCrashConfigurations;
import ai.belmetor.ndkcrash.diagnostics.NdkIncidentType;
import ai.belmetor.ndkcrash.migration.NdkCrashMigration;
import ai.belmetor.ndkcrash.sync.NdkCrashSyncManager;
import ai.belmetor.ndkcrash.utils.NdkCrashFileManager;

import android.os.Build;

import kotlin.Lazy;
import kotlin.LazyKt;

public abstract class NdkCrashDi {

    public static final Lazy<FileCacheDirectory> cacheDirectoryLazy = LazyKt.lazy(NdkCacheDirectoryProvider.INSTANCE.getInstance());

    /**
     * Returns the device's Android API level from the platform build constants.
     */
    public static final int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    public static final Lazy<NDKCrashManager> ndkCrashManagerLazy = LazyKt.lazy(NdkCrashManagerProvider.INSTANCE.getInstance());
    public static final Lazy<NdkCrashSyncManager> syncManagerLazy = LazyKt.lazy(NdkSyncManagerProvider.INSTANCE.getInstance());
    public static final Lazy<NdkCrashConfigurations> configurationsLazy = LazyKt.lazy(NdkConfigurationsProvider.INSTANCE.getInstance());
    /**
     * Holds one shared instance, unlike the getter the plugin registers, which builds a new one
     * for each call.
     */
    public static final Lazy<NdkIncidentType> incidentTypeLazy = LazyKt.lazy(NdkIncidentType::new);
    public static final Lazy<NdkCrashUpdater> crashUpdaterLazy = LazyKt.lazy(NdkCrashUpdaterProvider.INSTANCE.getInstance());
    /**
     * An alias, not a second lazy, so it never builds a second sync manager.
     */
    public static final Lazy<NdkCrashSyncManager> incidentReporterLazy = syncManagerLazy;
    public static final Lazy<NdkCrashMigration> migratorLazy = LazyKt.lazy(NdkMigrationProvider.INSTANCE.getInstance());
    public static final Lazy<NdkCrashFileManager> fileManagerLazy = LazyKt.lazy(NdkFileManagerProvider.INSTANCE.getInstance());
}
