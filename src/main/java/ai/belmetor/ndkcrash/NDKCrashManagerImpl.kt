/*
 * Drives native (NDK) crash reporting: it loads the native library, registers or unregisters the
 * native crash handler as the computed feature state changes, and uploads crash rows stored in the
 * `ndk_crashes_table` database table. Event-bus callbacks (explicit feature state changes, SDK
 * state, core events such as network activation and fetched features) all funnel into
 * `updateFeatureState`. That method acts only when the result differs from the stored
 * `featureState`, so repeated events do not register the handler twice. A new session runs the
 * chain `cleanStaleStateFiles` → `migrateOldSessions` → `scheduleCrashSending`, and
 * `sendPendingCrashes` then builds one POST request per stored crash on the networking executor.
 * The static `nativeLibraryLoaded` flag and the disposable holders are shared by the companion and
 * the instance methods.
 */
package ai.belmetor.ndkcrash

import ai.belmetor.commons.caching.FileCacheDirectory
import ai.belmetor.commons.caching.SessionCacheDirectory
import ai.belmetor.commons.di.CommonsLocator
import ai.belmetor.commons.models.IncidentMetadata
import ai.belmetor.commons.snapshot.StateSnapshotCaptor
import ai.belmetor.commons.utils.RATE_LIMITED_ID_PREFIX
import ai.belmetor.crash.eventbus.NDKCrashReportingFeatureStateChange
import ai.belmetor.crash.utils.CrashReportingUtility
import ai.belmetor.library.Feature
import ai.belmetor.library.Belmetor
import ai.belmetor.library.BelmetorState
import ai.belmetor.library.WatchableSpansCacheDirectory
import ai.belmetor.library.core.eventbus.InstabugStateEventBus
import ai.belmetor.library.core.eventbus.coreeventbus.IBGCoreEventSubscriber
import ai.belmetor.library.core.eventbus.coreeventbus.IBGSdkCoreEvent
import ai.belmetor.library.core.eventbus.eventpublisher.IBGCompositeDisposable
import ai.belmetor.library.core.eventbus.eventpublisher.IBGDisposable
import ai.belmetor.library.diagnostics.IBGDiagnostics
import ai.belmetor.library.featuresflags.EnhancementRequestBodyParams
import ai.belmetor.library.featuresflags.di.FeaturesFlagServiceLocator
import ai.belmetor.library.internal.storage.cache.AttachmentsDbHelper
import ai.belmetor.library.internal.storage.cache.db.DatabaseManager
import ai.belmetor.library.logscollection.DataWatcher
import ai.belmetor.library.model.State
import ai.belmetor.library.networkv2.NetworkManager
import ai.belmetor.library.networkv2.request.Request
import ai.belmetor.library.networkv2.request.RequestParameter
import ai.belmetor.library.networkv2.request.getTokenFromState
import ai.belmetor.library.percentagefeatures.PercentageFeature
import ai.belmetor.library.percentagefeatures.resolvePercentages
import ai.belmetor.library.settings.SettingsManager
import ai.belmetor.library.settings.eventbus.InstabugDebugModeEventBus
import ai.belmetor.library.util.DeviceStateProvider
import ai.belmetor.library.util.BelmetorSDKLogger
import ai.belmetor.library.util.threading.PoolProvider
import ai.belmetor.ndkcrash.configurations.NdkCrashConfigurations
import ai.belmetor.ndkcrash.configurations.NdkCrashConfigurationsImpl
import ai.belmetor.ndkcrash.constants.NDKCrashConstants
import ai.belmetor.ndkcrash.di.NdkCrashDi
import ai.belmetor.ndkcrash.models.NdkCrashIncident
import ai.belmetor.ndkcrash.sync.NdkCrashReportCallbacks

import android.database.Cursor
import android.os.Build

import io.reactivexport.disposables.CompositeDisposable
import io.reactivexport.disposables.Disposable

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Holds the cache directories, data watcher and configurations it is built with; on disable it
 * removes watcher id 1 from the session cache, spans cache and data watcher.
 */
@Suppress("LongParameterList")
class NDKCrashManagerImpl(
    val sessionCacheDirectory: SessionCacheDirectory,
    val watchableSpansCacheDirectory: WatchableSpansCacheDirectory,
    val fileCacheDirectory: FileCacheDirectory,
    val dataWatcher: DataWatcher,
    val configs: NdkCrashConfigurations,
) : NDKCrashManager {

    /**
     * Starts as DISABLED, so the first evaluation that finds reporting enabled performs the full
     * registration; afterwards each branch of `updateFeatureState` acts only on a real transition.
     */
    var featureState: Feature.State = Feature.State.DISABLED
    /**
     * Bus subscriptions; `subscribeToEvents` and `subscribeToDebugMode` recreate the container
     * whenever it is null or already disposed.
     */
    @JvmField var disposables: CompositeDisposable? = null
    @JvmField var coreDisposables: IBGCompositeDisposable? = null
    /**
     * Kept apart from `disposables` so that disabling can cancel just the debug-mode subscription
     * while the feature and state subscriptions stay active.
     */
    private var debugModeDisposable: Disposable? = null
    @JvmField var initialized = false

    companion object {
        /**
         * Becomes true only after `System.loadLibrary` succeeds, either in the static initializer
         * or in `loadNativeLibrary`; the later call uses it to skip a second load.
         */
        @JvmField
        var nativeLibraryLoaded = false

        /**
         * Runs when the companion is first touched. A link failure is only logged, so each later
         * external call can throw UnsatisfiedLinkError, and every caller in this class catches
         * that error.
         */
        init {
            try {
                System.loadLibrary("belmetor-ndk-crash-lib")
                nativeLibraryLoaded = true
            } catch (e: UnsatisfiedLinkError) {
                BelmetorSDKLogger.e("BELMETOR-NDK", e.toString())
            }
        }

        /**
         * Native entry point; `collectsFullReport` comes from the stored `ndk_v2` percentage
         * feature in `updateFeatureState`.
         */
        @JvmStatic
        external fun registerNDKCrashHandler(appVersion: String, collectsFullReport: Boolean)

        /**
         * Receives the absolute path prepared by `setupCrashDirectory`.
         */
        @JvmStatic
        external fun setCrashDirectory(filePath: String)

        @JvmStatic
        external fun unregisterNDKCrashHandler()

        @JvmStatic
        external fun setDebugEnabled(isDebugEnabled: Boolean)

        /**
         * Forwards values from the debug-mode bus to the native side; a link failure is logged and
         * ignored.
         */
        @JvmStatic
        fun onDebugModeChanged(isDebugEnabled: Boolean?) {
            try {
                setDebugEnabled(isDebugEnabled!!)
            } catch (e: UnsatisfiedLinkError) {
                BelmetorSDKLogger.e("BELMETOR-NDK", e.toString())
            }
        }

        /**
         * Reads every stored crash row into incidents, then rebuilds each incident's state and
         * uploads it synchronously on the calling thread; `scheduleCrashSending` is the
         * asynchronous entry point.
         */
        @JvmStatic
        fun sendPendingCrashes() {
            // Run inside the sync manager's scope, so `configurations`, `deleteCrashData`,
            // `markCrashSent` and `this` (handed to the callbacks) all refer to that manager.
            NdkCrashDi.syncManagerLazy.value.apply {
                val incidents = ArrayList<NdkCrashIncident>()
                try {
                    val database = DatabaseManager.getInstance().openDatabase()
                    var cursor: Cursor? = null
                    try {
                        // No projection, selection or ordering, so every column of every row is
                        // returned.
                        cursor = database.query("ndk_crashes_table", null, null, null, null, null, null)
                        if (cursor != null && cursor.moveToFirst()) {
                            do {
                                val sessionId = cursor.getString(cursor.getColumnIndexOrThrow("session_id"))
                                // A row without a session id is skipped, because the incident and
                                // its attachment lookup both need that id.
                                if (sessionId != null) {
                                    val incident = NdkCrashIncident(
                                        sessionId,
                                        IncidentMetadata.create(
                                            cursor.getString(cursor.getColumnIndexOrThrow("uuid")),
                                        ),
                                    )
                                    incident.temporaryServerToken =
                                        cursor.getString(cursor.getColumnIndexOrThrow("temp_server_token"))
                                    incident.payload = cursor.getString(cursor.getColumnIndexOrThrow("crash_stack_trace"))
                                    incident.path = cursor.getString(cursor.getColumnIndexOrThrow("state_file"))
                                    // This stored status decides further down whether the row is
                                    // uploaded or only deleted.
                                    incident.syncStatus = cursor.getInt(cursor.getColumnIndexOrThrow("sync_state"))
                                    incident.attachmentsHolder.attachments = AttachmentsDbHelper.retrieve(sessionId)
                                    incidents.add(incident)
                                }
                            } while (cursor.moveToNext())
                        }
                    } catch (e: Exception) {
                        BelmetorSDKLogger.e("BELMETOR-NDK", "DB operation (getting all crashes) failed", e)
                    } finally {
                        // Closing is wrapped separately so that a failure here is logged and does
                        // not escape the finally block.
                        try {
                            cursor?.close()
                        } catch (e: Exception) {
                            BelmetorSDKLogger.e("BELMETOR-NDK", "Cursor not closed", e)
                        }
                    }
                } catch (e: Exception) {
                    IBGDiagnostics.reportNonFatalAndLog(
                        e,
                        "Error while getting all NDK crashes: ${e.message}",
                        "BELMETOR-NDK",
                    )
                }

                for (incident in incidents) {
                    incident.state = try {
                        // A `.json` state path is parsed as text, and any other path is read as a
                        // serialized object; a null path becomes "" through `orEmpty` and takes
                        // the serialized branch.
                        if (incident.path.orEmpty().endsWith(".json")) {
                            State().also {
                                it.fromJson(NdkCrashDi.fileManagerLazy.value.readFileContents(incident.path))
                            }
                        } else {
                            val state = NdkCrashDi.fileManagerLazy.value.readSerializedObject(incident.path) as State?

                            state ?: State.getNonChangingState(Belmetor.getApplicationContext()).apply {
                                appVersion = (configurations as NdkCrashConfigurationsImpl).prefs
                                    ?.getString("last_app_version", null)
                            }
                        }
                    } catch (e: Throwable) {
                        BelmetorSDKLogger.e("BELMETOR-NDK", "Falling back to static snapshot", e)

                        State.getNonChangingState(Belmetor.getApplicationContext()).apply {
                            appVersion = (configurations as NdkCrashConfigurationsImpl).prefs
                                ?.getString("last_app_version", null)
                        }
                    }

                    // Only rows whose sync status is 0 are uploaded; any other value causes the
                    // crash data to be deleted without a request.
                    if (incident.syncStatus != 0) {
                        deleteCrashData(incident)
                        continue
                    }

                    // Crashes are not sent while the server's rate limit window is still active
                    val preferences = (configurations as NdkCrashConfigurationsImpl).prefs
                    // If the preferences are missing, both values default to 0, which keeps the
                    // rate-limit check below inactive.
                    val lastRequestTime = preferences?.getLong("last_ndk_crash_request_started_at", 0L) ?: 0L
                    val rateLimitedUntil = preferences?.getLong("ndk_crashes_rate_limited_until", 0L) ?: 0L
                    val nowMillis = System.currentTimeMillis()
                    // Both timestamps must be non-zero and now must lie strictly between them; for
                    // example, with last=1000 and until=5000, now=3000 is skipped while now=6000
                    // is sent.
                    if (lastRequestTime != 0L && rateLimitedUntil != 0L &&
                        nowMillis > lastRequestTime && nowMillis < rateLimitedUntil
                    ) {
                        // The incident is recorded as sent under an id built from the rate-limited
                        // prefix and its directory name, so it is not retried while the window is
                        // active.
                        markCrashSent(incident, RATE_LIMITED_ID_PREFIX + incident.directoryName)
                        BelmetorSDKLogger.d(
                            "BELMETOR-NDK",
                            "You've reached the maximum number of requests in NDK Crashes. You can read more about our rate limiting policy at this link",
                        )
                        continue
                    }

                    // The UUID is turned off in the builder because the incident's metadata uuid
                    // is added explicitly just below.
                    val request = Request.Builder()
                        .url(NDKCrashConstants.URL)
                        .method("POST")
                        .hasUuid(false)
                        .apply {
                            getTokenFromState(incident.state)
                        }

                    val requestId = incident.metadata.uuid

                    // The metadata uuid is sent both as an `id` header and as an `id` body
                    // parameter; if it is null, neither is added.
                    requestId?.let {
                        request.addHeader(
                            RequestParameter(
                                "id",
                                it,
                            ),
                        ).addParameter(
                            RequestParameter(
                                "id",
                                it,
                            ),
                        )
                    }

                    // This configurations-provider flag is passed to `getStateItems` to choose
                    // which state items are included.
                    val userStepsEnabled = CommonsLocator.getConfigurationsProvider().userIdentificationEnabled

                    val enhancementRequestBodyParams = EnhancementRequestBodyParams()

                    // Items are built in a fixed order: `handled=false` first, then the incident's
                    // state items, then the fields taken from the native payload.
                    val stateItems = mutableListOf<State.StateItem<*>>().apply {
                        try {
                            add(State.StateItem("handled", false))

                            incident.state?.let {
                                addAll(it.getStateItems(userStepsEnabled))
                            }

                            // The native payload is JSON; it becomes a single thread entry marked
                            // as crashed, holding the non-null backtrace frames.
                            incident.payload?.let { payload ->
                                val json = JSONObject(payload)
                                val threads = JSONArray()
                                val entry = JSONObject()
                                entry.put("crashed", true)
                                if (json.has("version")) {
                                    add(State.StateItem("ndkVersion", json["version"]))
                                }
                                if (json.has("pageSize")) {
                                    add(State.StateItem("pageSize", json["pageSize"]))
                                }

                                val backtrace = JSONArray()
                                val backtraceArray = json.getJSONArray("backtrace")
                                // Null entries are dropped; for example, a backtrace of [a, null,
                                // b] becomes [a, b].
                                for (i in 0 until backtraceArray.length()) {
                                    if (!backtraceArray.isNull(i)) {
                                        backtrace.put(backtraceArray[i])
                                    }
                                }

                                entry.put("stacktrace", backtrace)
                                threads.put(entry)
                                add(State.StateItem("threads", threads))
                                // `json[...]` throws JSONException when a key is absent; with
                                // signalName "S" and signalDesc "D" the title is "S (D)".
                                add(
                                    State.StateItem(
                                        "title",
                                        json["signalName"].toString() + " (" +
                                            json["signalDesc"] + ")",
                                    ),
                                )
                                add(State.StateItem("duration", json.get("sessionDuration")))
                            }
                        } catch (e: JSONException) {
                            // Ignore JSONException
                        }
                    }

                    // The list is passed through the enhancement params together with the current
                    // feature-flags mode, and only the returned list is sent.
                    val modifiedStateItems = enhancementRequestBodyParams.getModifiedStateItemsList(
                        stateItems,
                        FeaturesFlagServiceLocator.getFeaturesFlagsConfigsProvider().mode,
                    )

                    // Entries whose value is null are left out of the request body.
                    modifiedStateItems.forEach {
                        if (it.value != null) {
                            request.addParameter(RequestParameter(it.key, it.value))
                        }
                    }

                    // The state's own uuid is sent as a separate `UUID` parameter, apart from the
                    // metadata `id`.
                    if (incident.state?.uuid != null) {
                        request.addParameter(RequestParameter("UUID", incident.state?.uuid))
                    }

                    // The count comes from the attachments loaded from the database for this
                    // session.
                    request.addParameter(
                        RequestParameter(
                            "attachments_count",
                            incident.attachmentsHolder.attachments.size,
                        ),
                    )

                    (configurations as NdkCrashConfigurationsImpl).setLastNdkCrashRequestStartedAt(System.currentTimeMillis())
                    // The timestamp set just before this call feeds the rate-limit check for later
                    // incidents. Because the request runs on the same thread, incidents are sent
                    // one after another in query order, and `NdkCrashReportCallbacks` receives the
                    // sync manager and the incident to handle the outcome.
                    NetworkManager().doRequestOnSameThread(
                        1,
                        request.build(),
                        NdkCrashReportCallbacks(this, incident),
                    )
                }
            }
        }

        /**
         * Does nothing once the library is loaded. UnsatisfiedLinkError is an Error, not an
         * Exception, so it needs its own catch; both failures are only logged.
         */
        @JvmStatic
        fun loadNativeLibrary() {
            if (nativeLibraryLoaded) return

            try {
                System.loadLibrary("belmetor-ndk-crash-lib")
                nativeLibraryLoaded = true
            } catch (e: Exception) {
                BelmetorSDKLogger.e("BELMETOR-NDK", "Couldn't load native library for NDK $e")
            } catch (e: UnsatisfiedLinkError) {
                BelmetorSDKLogger.e("BELMETOR-NDK", "Couldn't load native library for NDK $e")
            }
        }

        /**
         * Hands the upload to the networking executor obtained for the `CRASH` key, so the caller
         * returns without waiting for it.
         */
        @JvmStatic
        fun scheduleCrashSending() {
            PoolProvider.getNetworkingSingleThreadExecutor("CRASH").execute {
                sendPendingCrashes()
            }
        }
    }

    /**
     * Does nothing while reporting is disabled; otherwise it starts the state snapshot captor and
     * queues the cleanup-and-send chain on the `ndk-op-queue` task queue.
     */
    fun onNewSession() {
        if (!isNdkCrashReportingEnabled) return
        BelmetorSDKLogger.d("BELMETOR-NDK", "New session started")

        CommonsLocator.getCaptorsRegistry().start(
            1,
            StateSnapshotCaptor(),
        )

        PoolProvider.postOrderedIOTask("ndk-op-queue") {
            cleanStaleStateFiles()
        }
    }

    /**
     * Both conditions must hold; for example, an ENABLED stored state on an SDK below LOLLIPOP
     * still yields false.
     */
    val isNdkCrashReportingEnabled: Boolean
        get() {
            return (configs as NdkCrashConfigurationsImpl).getFeatureState() == Feature.State.ENABLED && NdkCrashDi.getSdkVersion() >= Build.VERSION_CODES.LOLLIPOP
        }

    /**
     * Subscribes to explicit feature-state changes and SDK state changes, and adds a core-event
     * subscription to the separate core container.
     */
    fun subscribeToEvents() {
        if (disposables == null || disposables?.isDisposed == true) {
            disposables = CompositeDisposable()
        }
        disposables?.add(
            NDKCrashReportingFeatureStateChange.getInstance().getEventObservable()
                .subscribe(::onFeatureStateChanged),
        )

        // Returns before subscribing to the state bus if the container is missing or disposed at
        // this point.
        if (disposables == null || disposables?.isDisposed == true) return
        disposables?.add(
            InstabugStateEventBus.getInstance().subscribe {
                onBelmetorState(it)
            },
        )
        // The core container is created only once and, unlike `disposables`, is not recreated
        // after disposal.
        if (coreDisposables == null) {
            coreDisposables = IBGCompositeDisposable()
        }
        coreDisposables?.add(subscribeToCoreEvents())
    }

    fun subscribeToCoreEvents(): IBGDisposable = IBGCoreEventSubscriber.subscribe {
        onCoreEvent(it)
    }

    /**
     * Maps core events to actions: network activation triggers an upload, fetched features update
     * the stored configuration, and a features update recomputes the state.
     */
    @Suppress("NestedBlockDepth")
    fun onCoreEvent(event: IBGSdkCoreEvent) {
        when (event) {
            is IBGSdkCoreEvent.NetworkActivated -> {
                // Uploads start on network activation only while reporting is enabled.
                if (isNdkCrashReportingEnabled) {
                    scheduleCrashSending()
                }
            }

            is IBGSdkCoreEvent.FeaturesFetched -> {
                // A null response is ignored. If there is no `crashes` object, nothing is stored
                // but the state is still recomputed; a parse failure returns before recomputing.
                event.response?.let {
                    try {
                        val response = JSONObject(it)
                        response.optJSONObject("crashes")?.let { features ->
                            val isNdkCrashesEnabled = features.optBoolean("ndk", false)
                            val configurations = NdkCrashDi.configurationsLazy.value as NdkCrashConfigurationsImpl
                            configurations.setFeatureAvailability(isNdkCrashesEnabled)
                            BelmetorSDKLogger.d("BELMETOR-NDK", "ndk crash reporting BE flag is $isNdkCrashesEnabled")
                            // A missing `ndk_v2` value gives 0.0, which is resolved into a
                            // percentage feature and stored with the configurations.
                            val percentage = features.optDouble("ndk_v2", 0.0).toFloat()
                            val ndkPercentageFeature = PercentageFeature()
                            ndkPercentageFeature.resolvePercentages(percentage)
                            configurations.setNdkPercentageFeature(ndkPercentageFeature)
                        }
                    } catch (e: Exception) {
                        BelmetorSDKLogger.e("BELMETOR-NDK", "Error while handling ndk configuration: ${e.message}")
                        return
                    }
                    updateFeatureState()
                }
            }

            is IBGSdkCoreEvent.Features.Updated -> {
                updateFeatureState()
            }
        }
    }

    /**
     * Synchronized so that events arriving on different threads cannot both read the old
     * `featureState` and register or unregister twice.
     */
    @Synchronized
    fun updateFeatureState() {
        if (isNdkCrashReportingEnabled) {
            if (featureState != Feature.State.ENABLED) {
                featureState = Feature.State.ENABLED

                BelmetorSDKLogger.d("BELMETOR-NDK", "ndk crash reporting is enabled")
                // The library is loaded before any native call, in case the static initializer
                // failed to load it.
                loadNativeLibrary()
                if (NdkCrashDi.getSdkVersion() < Build.VERSION_CODES.LOLLIPOP) {
                    BelmetorSDKLogger.e("BELMETOR-NDK", "NDK crash reporting is supported from API level 21.")
                } else {
                    subscribeToDebugMode()
                    // An empty string is passed when there is no application context.
                    val appVersion = Belmetor.getApplicationContext()?.let { DeviceStateProvider.getAppVersion(it) } ?: ""

                    val configurations = NdkCrashDi.configurationsLazy.value as NdkCrashConfigurationsImpl
                    // The full-report flag comes from the stored `ndk_v2` JSON; missing
                    // preferences give false.
                    val collectsFullReport: Boolean = configurations.prefs?.let { preferences ->
                        val ndkPercentageFeature = PercentageFeature()
                        ndkPercentageFeature.fromJson(preferences.getString("ndk_v2", ""))
                        ndkPercentageFeature.isEnabled
                    } ?: false

                    // A registration failure is reported and logged, but enabling continues: the
                    // crash directory and snapshot captor below are still set up.
                    try {
                        registerNDKCrashHandler(appVersion, collectsFullReport)
                    } catch (e: UnsatisfiedLinkError) {
                        IBGDiagnostics.reportNonFatal(
                            e,
                            "Couldn't register NDK crash handler for 32 bit ABI",
                        )
                        BelmetorSDKLogger.e("BELMETOR-NDK", "Error: ${e.message} while registering NDK crash handler")
                    }
                }
                setupCrashDirectory()
                CommonsLocator.getCaptorsRegistry().start(
                    1,
                    StateSnapshotCaptor(),
                )
            }
        } else {
            // Watcher removal is queued on every disabled evaluation, even when the state was
            // already DISABLED.
            PoolProvider.postOrderedIOTask("ndk-op-queue") {
                sessionCacheDirectory.removeWatcher(1)
                watchableSpansCacheDirectory.removeWatcher(1)
                dataWatcher.removeWatcher(1)
            }
            // The steps below run only on a transition to DISABLED: cancel the debug subscription,
            // unregister the native handler, stop the captor and delete all stored crashes.
            if (featureState != Feature.State.DISABLED) {
                featureState = Feature.State.DISABLED
                BelmetorSDKLogger.d("BELMETOR-NDK", "ndk crash reporting is disabled")
                debugModeDisposable?.dispose()
                // Loads the library if needed so that the unregister call can link.
                loadNativeLibrary()
                try {
                    unregisterNDKCrashHandler()
                } catch (e: UnsatisfiedLinkError) {
                    BelmetorSDKLogger.e("BELMETOR-NDK", "Error + ${e.message}while unregistering ndk crash handler")
                }
                CommonsLocator.getCaptorsRegistry().stop(
                    1,
                    1,
                )

                try {
                    BelmetorSDKLogger.v("BELMETOR-NDK", "Clearing NDK crashes")
                    // A null where-clause deletes every row, so pending crashes are discarded and
                    // never uploaded.
                    DatabaseManager.getInstance().openDatabase().delete("ndk_crashes_table", null, null)
                } catch (e: Exception) {
                    IBGDiagnostics.reportNonFatalAndLog(
                        e,
                        "Error while deleting all NDK crashes: ${e.message}",
                        "BELMETOR-NDK",
                    )
                }
            }
        }
    }

    /**
     * Sets the native debug flag from the current log level compared with 3, then follows later
     * changes from the debug-mode bus. Each call adds a new subscription, and
     * `debugModeDisposable` keeps only the most recent one.
     */
    fun subscribeToDebugMode() {
        try {
            setDebugEnabled(SettingsManager.getInstance().logLevel >= 3)
        } catch (e: UnsatisfiedLinkError) {
            BelmetorSDKLogger.e("BELMETOR-NDK", e.toString())
        }

        if (disposables == null || disposables?.isDisposed == true) {
            disposables = CompositeDisposable()
        }
        disposables?.add(
            InstabugDebugModeEventBus.getInstance().subscribe {
                onDebugModeChanged(it)
            }.also { debugModeDisposable = it },
        )
    }

    /**
     * Returns without calling native code when there is no directory. A failed `mkdirs` is only
     * logged, and the path is still passed to the native side.
     */
    fun setupCrashDirectory() {
        val file = fileCacheDirectory.fileDirectory

        if (file == null) {
            BelmetorSDKLogger.v("BELMETOR-NDK", "Couldn't locate session directory")
            return
        }

        val path = file.absolutePath
        if (!file.exists()) {
            if (file.mkdirs()) {
                BelmetorSDKLogger.d("BELMETOR-NDK", "Path created: $path")
            } else {
                BelmetorSDKLogger.e("BELMETOR-NDK", "Couldn't create path: $path")
            }
        }
        try {
            setCrashDirectory(path)
        } catch (e: UnsatisfiedLinkError) {
            BelmetorSDKLogger.e("BELMETOR-NDK", e.toString())
        }
    }

    /**
     * Order matters here: the crash directory is set up first, then stale state files are removed
     * under the file manager's lock, then old sessions are migrated, and finally an upload is
     * scheduled.
     */
    fun cleanStaleStateFiles() {
        setupCrashDirectory()

        NdkCrashDi.fileManagerLazy.value.let {
            synchronized(it) {
                BelmetorSDKLogger.v("BELMETOR-NDK", "Cleaning stale ndk state files")
                val stateFiles = it.getCrashStateFiles()
                if (stateFiles.isNotEmpty()) {
                    val crashesPaths = ArrayList<String?>()
                    // Without an application context, `crashesPaths` stays empty, so no file is
                    // matched and every state file falls through to deletion.
                    if (Belmetor.getApplicationContext() != null) {
                        var cursor: Cursor? = null
                        try {
                            cursor = DatabaseManager.getInstance().openDatabase()
                                .query("ndk_crashes_table", arrayOf("state_file"), null, null, null, null, null)
                            if (cursor != null && cursor.moveToFirst()) {
                                do {
                                    crashesPaths.add(cursor.getString(cursor.getColumnIndexOrThrow("state_file")))
                                } while (cursor.moveToNext())
                            }
                        } catch (e: Exception) {
                            // On a query failure, only the paths read before the error are used
                            // for matching.
                            IBGDiagnostics.reportNonFatalAndLog(
                                e,
                                "Error while getting stat file for NDK crash: " + e.message,
                                "BELMETOR-NDK",
                            )
                        } finally {
                            cursor?.close()
                        }
                    }

                    for (stateFile in stateFiles) {
                        try {
                            var toBeDeleted = true
                            // For a file named "ndk_crash_state_abc.json", the prefix is at index
                            // 0 and 0+16 gives "abc.json"; 16 is the 15-character prefix plus one
                            // separator. If the name lacks the prefix, indexOf returns -1 and the
                            // substring starts at index 15.
                            for (filePath in crashesPaths) {
                                // A state file is kept while a stored crash still refers to the part after its prefix
                                if (filePath != null &&
                                    filePath.contains(
                                        stateFile.name.substring(
                                            stateFile.name.indexOf(
                                                "ndk_crash_state",
                                            ) + 16,
                                        ),
                                    )
                                ) {
                                    toBeDeleted = false
                                    break
                                }
                            }
                            // A failed deletion is only logged; the file is checked again on the
                            // next cleanup.
                            if (toBeDeleted) {
                                if (stateFile.delete()) {
                                    BelmetorSDKLogger.v("BELMETOR-NDK", "file " + stateFile.name + " is deleted")
                                } else {
                                    BelmetorSDKLogger.v("BELMETOR-NDK", "file " + stateFile.name + " is not deleted")
                                }
                            }
                        } catch (e: SecurityException) {
                            BelmetorSDKLogger.e(
                                "BELMETOR-NDK",
                                "Error: ${e.message} while deleting stale ndk crash files",
                            )
                        }
                    }
                }
            }
        }

        // Runs after the stale files are cleaned and before sending, so migrated sessions are
        // included in the scheduled upload.
        NdkCrashDi.migratorLazy.value.migrateOldSessions()

        scheduleCrashSending()
    }

    fun onBelmetorState(state: BelmetorState?) {
        // Other BelmetorState values leave the feature state untouched.
        if (state == BelmetorState.ENABLED || state == BelmetorState.DISABLED) {
            updateFeatureState()
        }
    }

    /**
     * A request to enable is refused, without storing the state, when the SDK is too old, general
     * crash reporting is off, or the stored availability flag is false; a request to disable is
     * always stored.
     */
    fun onFeatureStateChanged(state: Feature.State) {
        if (NdkCrashDi.getSdkVersion() < Build.VERSION_CODES.LOLLIPOP) {
            BelmetorSDKLogger.e("BELMETOR-NDK", "NDK crash reporting is supported from API level 21.")
            return
        } else if (state == Feature.State.ENABLED) {
            if (!CrashReportingUtility.isCrashReportingEnabled()) {
                BelmetorSDKLogger.e(
                    "BELMETOR-NDK",
                    "Can not enable NDK reporting " +
                        "while Crash reporting is disabled",
                )
                return
            }
            // A missing preferences object or a missing key counts as unavailable.
            val isFeatureAvailable = (configs as NdkCrashConfigurationsImpl).prefs
                ?.getBoolean("NDK_CRASHES_FEATURE_AVAILABILITY", false) ?: false
            if (!isFeatureAvailable) {
                BelmetorSDKLogger.e(
                    "BELMETOR-NDK",
                    "NDK crash reporting wasn't enabled as it seems to be " +
                        "disabled for your Belmetor company account. " +
                        "Please, contact support to switch it on for you.",
                )
                return
            }
        }
        // The requested state is recorded as a boolean under `NDK_CRASHES_FEATURE_STATE` before
        // the state is recomputed.
        NdkCrashConfigurationsImpl.featureStates.put("NDK_CRASHES_FEATURE_STATE", state == Feature.State.ENABLED)
        updateFeatureState()
    }
}
