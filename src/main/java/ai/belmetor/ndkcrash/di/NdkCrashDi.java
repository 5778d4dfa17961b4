package ai.belmetor.ndkcrash.di;

import android.os.Build;

import kotlin.Lazy;
import kotlin.LazyKt;

/**
 * Holds lazily built singletons. Each is created on its first getValue() and the same object is
 * returned afterwards.
 */
public abstract class NdkCrashDi {

    public static final Lazy captorsLazy = LazyKt.lazy(CaptorsInitializer.INSTANCE);

    /**
     * Returns Build.VERSION.SDK_INT of the running device.
     */
    public static final int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    public static final Lazy ndkCrashManagerLazy = LazyKt.lazy(NdkCrashManagerInitializer.INSTANCE);
    public static final Lazy syncManagerLazy = LazyKt.lazy(SyncManagerInitializer.INSTANCE);
    public static final Lazy configurationsLazy = LazyKt.lazy(ConfigurationsInitializer.INSTANCE);
    public static final Lazy diagnosticsLazy = LazyKt.lazy(DiagnosticsInitializer.INSTANCE);
    public static final Lazy uploadServiceLazy = LazyKt.lazy(UploadServiceInitializer.INSTANCE);
    public static final Lazy incidentReporterLazy = LazyKt.lazy(IncidentReporterInitializer.INSTANCE);
    public static final Lazy migratorsLazy = LazyKt.lazy(MigratorsInitializer.INSTANCE);
    public static final Lazy reportingServiceLazy = LazyKt.lazy(ReportingServiceInitializer.INSTANCE);
}
