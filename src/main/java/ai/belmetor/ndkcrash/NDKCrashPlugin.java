/*
 * Ties the NDK crash manager to the plugin lifecycle and to the SDK's enabled state. init stores
 * the last app version, registers a diagnostics incident-type getter and adds watcher 1 to three
 * shared cache directories. start handles the current state once, then subscribes to the state
 * event bus so every later change goes through the same handleSDKState; stop ends only that
 * subscription. On ENABLED the manager's setup runs only while its initialized flag is false, and
 * on DISABLED the flag is cleared, the native handler is unregistered if reporting was on, and the
 * manager's subscriptions are disposed.
 */
package ai.belmetor.ndkcrash;

import ai.belmetor.commons.di.CommonsLocator;
import ai.belmetor.commons.diagnostics.di.DiagnosticsLocator;
import ai.belmetor.library.Feature;
import ai.belmetor.library.Belmetor;
import ai.belmetor.library.BelmetorState;
import ai.belmetor.library.core.InstabugCore;
import ai.belmetor.library.core.eventbus.InstabugStateEventBus;
import ai.belmetor.library.core.eventbus.eventpublisher.IBGCompositeDisposable;
import ai.belmetor.library.core.plugin.Plugin;
import ai.belmetor.library.internal.servicelocator.CoreServiceLocator;
import ai.belmetor.library.util.BelmetorSDKLogger;
import ai.belmetor.ndkcrash.configurations.NdkCrashConfigurationsImpl;
import ai.belmetor.ndkcrash.di.NdkCrashDi;
import ai.belmetor.ndkcrash.diagnostics.NdkIncidentType;

import android.content.Context;

import androidx.annotation.Nullable;

import io.reactivexport.disposables.CompositeDisposable;
import io.reactivexport.disposables.Disposable;

public class NDKCrashPlugin extends Plugin {

    /**
     * Resolved once when the plugin is constructed; handleSDKState and wake cast it to the
     * concrete manager.
     */
    private final NDKCrashManager ndkCrashManager = NdkCrashDi.ndkCrashManagerLazy.getValue();

    /**
     * Subscription to SDK state events; null until start runs, disposed by stop.
     */
    @Nullable
    private Disposable instabugStateDisposable;

    @Override

    public void init(Context context) {
        super.init(context);

        // Does nothing when the NDK preferences could not be opened because no application context
        // was available.
        saveLastAppVersion();
        // The getter builds a new NdkIncidentType on every call instead of reusing one.
        DiagnosticsLocator.setNdkIncidentTypeGetter(() -> new NdkIncidentType());
        CommonsLocator.getCrashesCacheDir().addWatcher(1);
        CoreServiceLocator.getReproScreenshotsCacheDir().addWatcher(1);
        CoreServiceLocator.getHubDataWatcher().addWatcher(1);

    }

    /**
     * Casts the configurations to the concrete class, since the interface declares no setters.
     */
    private void saveLastAppVersion() {
        ((NdkCrashConfigurationsImpl) NdkCrashDi.configurationsLazy.getValue()).setLastAppVersion(InstabugCore.getLastAppVersion());
    }

    private void handleSDKState(BelmetorState state) {
        if (state == BelmetorState.ENABLED) {
            NDKCrashManagerImpl manager = (NDKCrashManagerImpl) ndkCrashManager;
            if (!manager.initialized) {
                // Setting the flag first means any repeated ENABLED event, such as the bus
                // repeating the state that start already handled, skips this setup.
                manager.initialized = true;
                BelmetorSDKLogger.d("BELMETOR-NDK", "onSDKStarted");
                manager.subscribeToEvents();
                manager.updateFeatureState();
                manager.onNewSession();
            }
        } else if (state == BelmetorState.DISABLED) {
            NDKCrashManagerImpl manager = (NDKCrashManagerImpl) ndkCrashManager;
            // Cleared so that the next ENABLED event runs the full setup again.
            manager.initialized = false;
            if (manager.isNdkCrashReportingEnabled()) {
                try {
                    // If the native method cannot be linked the error is only logged, and the rest
                    // of the teardown still runs.
                    NDKCrashManagerImpl.unregisterNDKCrashHandler();
                } catch (UnsatisfiedLinkError e) {
                    BelmetorSDKLogger.e("BELMETOR-NDK", e.toString());
                }
                CommonsLocator.getCaptorsRegistry().stop(1, 1);
            }
            CompositeDisposable compositeDisposable = manager.disposables;
            // Nulled after disposal, so this block runs at most once for each disposable the
            // manager creates.
            if (compositeDisposable != null && !compositeDisposable.isDisposed()) {
                manager.disposables.dispose();
                manager.disposables = null;
            }
            IBGCompositeDisposable ibgCompositeDisposable = manager.coreDisposables;
            if (ibgCompositeDisposable != null) {
                ibgCompositeDisposable.dispose();
            }
        }
    }

    @Override
    public void wake() {
        ((NDKCrashManagerImpl) ndkCrashManager).onNewSession();
    }

    @Override
    public void sleep() {
        CommonsLocator.getCaptorsRegistry().force(1, 1);
    }

    @Override
    public void start(Context context) {
        // Handling the current state at once means an already enabled SDK starts the manager
        // without waiting for a bus event.
        BelmetorState state;
        if (Belmetor.isEnabled()) {
            state = BelmetorState.ENABLED;
        } else {
            state = BelmetorState.DISABLED;
        }
        handleSDKState(state);

        // Assumes every event from the bus is a state value; each one goes through the same
        // guarded handler.
        instabugStateDisposable = InstabugStateEventBus.getInstance()
                .getEventObservable()
                .subscribe(newState -> handleSDKState((BelmetorState) newState));
    }

    @Override
    public void stop() {
        // Releases only the state subscription; the manager's own subscriptions are released only
        // by a DISABLED event.
        if (instabugStateDisposable != null && !instabugStateDisposable.isDisposed()) {
            instabugStateDisposable.dispose();
        }
    }

    @Override
    public long getLastActivityTime() {
        // Always 0; this plugin tracks no activity time.
        return 0;
    }

    @Override
    public boolean isFeatureEnabled() {
        // True only when every condition in getFeatureState passes.
        return ((NdkCrashConfigurationsImpl) NdkCrashDi.configurationsLazy.getValue()).getFeatureState() == Feature.State.ENABLED;
    }
}
