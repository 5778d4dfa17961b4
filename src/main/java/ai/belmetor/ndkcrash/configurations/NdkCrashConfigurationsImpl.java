/*
 * Keeps NDK crash settings in a dedicated SharedPreferences file and derives the feature state
 * from them plus global flags. The preferences are opened once in the constructor, and only when
 * an application context exists; otherwise every setter does nothing and getFeatureState reports
 * DISABLED. Writes use apply, so they are written to disk asynchronously.
 */
package ai.belmetor.ndkcrash.configurations;

import ai.belmetor.crash.utils.CrashReportingUtility;
import ai.belmetor.library.Feature;
import ai.belmetor.library.Belmetor;
import ai.belmetor.library.BelmetorState;
import ai.belmetor.library.BelmetorStateProvider;
import ai.belmetor.library.internal.servicelocator.CoreServiceLocator;
import ai.belmetor.library.percentagefeatures.PercentageFeature;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.Nullable;

import java.util.HashMap;

public final class NdkCrashConfigurationsImpl implements NdkCrashConfigurations {

    /**
     * Static, so every instance shares it; only the key read in getFeatureState matters, and an
     * absent key does not disable the feature.
     */
    public static final HashMap<String, Boolean> featureStates = new HashMap<>();
    @Nullable
    public final SharedPreferences prefs;
    @Nullable
    public SharedPreferences.Editor preferencesEditor;

    public NdkCrashConfigurationsImpl() {
        SharedPreferences prefs = null;
        Context context = Belmetor.getApplicationContext();
        if (context != null) {
            prefs = CoreServiceLocator.getInstabugSharedPreferences(context, "instabug_ndk_crashes");
        }
        this.prefs = prefs;

        if (prefs != null) {
            this.preferencesEditor = prefs.edit();
        }
    }

    public void setFeatureAvailability(boolean featureState) {
        if (preferencesEditor != null) {
            preferencesEditor.putBoolean("NDK_CRASHES_FEATURE_AVAILABILITY", featureState).apply();
        }
    }

    public Feature.State getFeatureState() {
        // Any one check gives DISABLED: no preferences, availability not yet stored as true (it
        // defaults to false), a map entry that is exactly FALSE, the SDK disabled, or crash
        // reporting off.
        if (prefs == null ||
                !prefs.getBoolean("NDK_CRASHES_FEATURE_AVAILABILITY", false) ||
                Boolean.FALSE.equals(featureStates.get("NDK_CRASHES_FEATURE_STATE")) ||
                     BelmetorStateProvider.getInstance().getState() == BelmetorState.DISABLED
                    || !CrashReportingUtility.isCrashReportingEnabled()
            )
            return Feature.State.DISABLED;

        return Feature.State.ENABLED;
    }

    public void setLastNdkCrashRequestStartedAt(long timestamp) {
        if (prefs == null) return;
        prefs.edit()
                .putLong("last_ndk_crash_request_started_at", timestamp)
                .apply();
    }

    public void setRateLimitedUntil(int timeInSeconds) {
        if (prefs == null) return;
        // Worked example: a stored start of 1,000,000 and a period of 60 gives 1,060,000; with no
        // start recorded the base is 0, so setLastNdkCrashRequestStartedAt must run first.
        long lastRequestStartedAt = prefs.getLong("last_ndk_crash_request_started_at", 0);
        prefs.edit()
                .putLong("ndk_crashes_rate_limited_until", lastRequestStartedAt + (timeInSeconds * 1000L))
                .apply();
    }

    public void setNdkPercentageFeature(PercentageFeature value) {
        // Stores the value's JSON form under its own key, replacing any earlier value.
        if (prefs != null)
            prefs.edit()
                    .putString("ndk_v2", value.toJson())
                    .apply();
    }

    public void setLastAppVersion(String lastVersion) {
        if (prefs == null) return;
        prefs.edit()
                .putString("last_app_version", lastVersion)
                .apply();
    }
}
