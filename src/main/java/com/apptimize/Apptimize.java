/*
 * Keeps the library's parts in static fields and exposes them through static calls. setup builds
 * every part once and stores the core, and most later calls wrap their work in small task objects
 * handed to run. Calls that change setup or listeners go through runSerialized, so they run in
 * turn on TaskDispatcher. Value getters use get, which returns the caller's fallback whenever the
 * task does not complete and set a value. shutdown runs the shutdown task and then clears the
 * stored parts, so a later setup builds them again.
 */
package com.apptimize;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

/**
 * The library's public entry point: every call runs its task under the library lock, guarded so that a failure
 * is logged and goes no further.
 */
public final class Apptimize {
    static final String TAG = Apptimize.class.getSimpleName();
    static int flowFlag;

    /**
     * Null before setup and again after shutdown; setup checks it to refuse a second setup.
     */
    static ApptimizeCore core;
    static RemoteConfigManager logger;
    static StateSyncer stateSyncer;
    static ActivityLifecycleSource lifecycleMonitor;
    /**
     * Holds the options of the last setup and is never null once setup has run.
     * fireUserStartedParticipation compares call options with it by identity.
     */
    static ApptimizeOptions options;

    static boolean mode;
    static Map<ApptimizeVar, Object> overrides = new HashMap<>();
    static Map<String, String> experimentCache = new HashMap<>();
    static Map<String, Object> stateCache = new HashMap<>();
    /**
     * A user id waiting for a core: setupInternal passes it to core.setUserId and then clears it.
     */
    static String pendingUserId;
    /**
     * Copy-on-write, so adding and iterating can overlap without a lock.
     */
    static final List<UpdateListener> updateListeners = new CopyOnWriteArrayList<>();
    /**
     * Stored here so that a listener set before setup still reaches the manager that build
     * creates.
     */
    static OnExperimentRunListener runListener;
    /**
     * This same list instance is passed to the manager at build, so listeners added before setup
     * are already in it.
     */
    static final List<OnExperimentsProcessedListener> processedListeners = new CopyOnWriteArrayList<>();

    private Apptimize() {
    }

    public interface OnExperimentRunListener {
        void onExperimentRun(String testName, String variantName, boolean isFirstRun);
    }

    public interface OnExperimentsProcessedListener {
        void onExperimentsProcessed();
    }

    public static void setup(Context context, String appKey) {
        setup(context, appKey, null, null);
    }

    public static void setup(Context context, String appKey, ApptimizeOptions options) {
        setup(context, appKey, options, null);
    }

    public static void setup(final Context context, final String appKey, final ApptimizeOptions options, final Properties properties) {
        runSerialized(new Runnable() {
            public void run() {
                // A second setup while a core exists only logs a warning with the app key, and the
                // parts from the first setup stay in place.
                if (core != null) {
                    Log2.warningAltTag(TAG, appKey);
                    return;
                }
                // The StringHolder from createConfig reaches build as keyHolder and is passed to
                // DeviceInfo.verifyConfig there.
                setupInternal(context, appKey, DeviceInfo.createConfig(context), options, properties);
            }
        });
    }

    /**
     * Order matters here. Options and the log level are set first, so building logs at the chosen
     * level. The lifecycle source exists before build registers trackers and the component tree
     * with it. The pending user id can only be applied once core exists.
     */
    static void setupInternal(Context context, String appKey, StringHolder keyHolder, ApptimizeOptions setupOptions, Properties properties) {
        Context app = context.getApplicationContext();
        Properties props = properties != null ? properties : new Properties();
        // Validates the properties actually used, which is an empty set when the caller gives
        // none, before anything is built.
        ApptimizeCore.validateProperties(props);
        options = setupOptions != null ? setupOptions : new ApptimizeOptions();
        if (options.getLogLevel() != null) {
            Log2.setLevel(options.getLogLevel());
        }
        // Gets the context passed to setup rather than the application context, so an activity
        // passed to setup can be posted for replay.
        lifecycleMonitor = new ActivityLifecycleSource(context);
        core = build(app, appKey, keyHolder, options, props);
        stateCache = new HashMap<>();
        if (pendingUserId != null) {
            core.setUserId(pendingUserId);
            pendingUserId = null;
        }
        // Runs inline, after the core is in place.
        new ConfigureTask(props, app).run();
    }

    // Builds the library's parts for one app key and sets them going
    @SuppressWarnings("unchecked")
    private static ApptimizeCore build(Context app, String appKey, StringHolder keyHolder, ApptimizeOptions options, Properties props) {
        Environment environment = new Environment();
        ApptimizeConfig config = new ApptimizeConfig(environment, new SessionStore(), new Config(app, environment));
        PreferenceStore.init(config);
        ConfigFetcher fetcher = new ConfigFetcher(new ConfigStore(ApptimizeCore.getServiceKey(props)), new Random(),
                DeviceInfo.getVersionName(app), appKey, config, new ConnectivityChecker(app));
        // The result reaches the uploader negated, as its last argument.
        boolean verified = DeviceInfo.verifyConfig(app, appKey, keyHolder, fetcher, config);
        String deviceId = DeviceInfo.loadStoredString(app, config);
        // The stored device id is also set on DeploymentID and used in the recorder's name and the
        // participation store's name.
        DeploymentID.set(deviceId);
        logger = new RemoteConfigManager(app, config, true, true);
        // Precondition: ThreadPool.executor must be a ThreadPoolExecutor, or this cast throws
        // ClassCastException.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) ThreadPool.executor;
        // Both stores share the pool. main backs the variables, config holder, snapshots and
        // results; secondary goes only to the StateSyncer and the core.
        AppInfo main = new LazyDatabaseProvider(app, DbType.MAIN, pool);
        AppInfo secondary = new LazyDatabaseProvider(app, DbType.SECONDARY, pool);
        VariableStore flags = new VariableStore(main, config);
        // Store names join TAG with the app key or device id; for example, TAG "Apptimize" and key
        // "k" give "Apptimizek".
        final StateStore states = new StateStore(app, TAG + appKey);
        final EventRecorder recorder = new EventRecorder(app, TAG + deviceId, null);
        final AttributeBag scopes = new AttributeBag();
        ExperimentManager manager = new ExperimentManager(states, recorder,
                new HistoryProvider() {
                    // The history is the recorder's pending records that are maps; records of any
                    // other type are skipped.
                    public List<Map<String, Object>> getHistory() {
                        List<Map<String, Object>> history = new ArrayList<Map<String, Object>>();
                        for (Object record : recorder.getPending()) {
                            if (record instanceof Map) {
                                history.add((Map<String, Object>) record);
                            }
                        }
                        return history;
                    }
                }, new MetricStore(), scopes, flags, new HookRegistry(), new ParticipationStore(app, TAG + appKey + deviceId),
                runListener, processedListeners,
                new UserAttributeSource() {
                    public Map<String, Object> getAttributes() {
                        // Attributes are read from the default scope of the shared AttributeBag on
                        // every call, so they reflect values set later.
                        return scopes.getUnqualifiedValues(AttributeScope.DEFAULT_SCOPE);
                    }

                    public boolean hasKey(String key) {
                        // Each lookup calls getAttributes again instead of caching, so hasKey and
                        // getValue see the current scope.
                        return getAttributes().containsKey(key);
                    }

                    public Object getValue(String key) {
                        return getAttributes().get(key);
                    }
                }, appKey, deviceId, null, stateCache, new HashMap<String, Object>(), states, states, new FreshnessChecker() {
                }, new Syncer(3000L), app, config,
                new IdentityProvider() {
                    // Every caller gets ExperimentOptions.DEFAULT as its identity.
                    public ExperimentOptions getIdentity() {
                        return ExperimentOptions.DEFAULT;
                    }
                }, true, false);
        // The uploader needs the manager, so it is built after it and receives the negated
        // verification result.
        EventUploader uploader = new EventUploader(ApptimizeCore.getEnvironment(props), DeviceInfo.getVersionName(app), deviceId, appKey,
                new DefaultProduct(), manager, new FeatureSet(), config, !verified);
        // The environment is given the manager only now, although config was built from the same
        // environment earlier.
        environment.attach(manager);
        ActivityTaskRunner runner = new ActivityTaskRunner();
        ConfigHolder holder = new ConfigHolder(main, config, fetcher, runner, pool);
        // The evaluator is set after construction, so the holder has no evaluator before this
        // line.
        holder.evaluator = manager;
        stateSyncer = new StateSyncer(new SnapshotStore(main, config, false), main, secondary, Collections.<Dispatcher>singletonList(holder.getSink()), manager,
                config.getScheduler(), flags, appKey, deviceId, app.getPackageName(), config, new ConfigAccessor(holder));
        // One ExperimentStore is both set on manager.resultStore and added as a syncer listener,
        // so the two share the same result store.
        stateSyncer.addListener(manager.resultStore = new ExperimentStore(main, config));
        // The live message handler needs the uploader, the logger and the syncer, so it can only
        // be set once all three exist.
        uploader.setHandler(new LiveMessageHandler(app, uploader, logger, stateSyncer));
        // Both trackers read the same lifecycle source. The ActivityLifecycleTracker feeds the
        // watchdog and the suspend listener below, and the ActivityTracker feeds the manager's
        // lifecycle listener.
        ActivityLifecycleTracker appState = new ActivityLifecycleTracker(lifecycleMonitor, config, TaskDispatcher.instance);
        new ActivityTracker(lifecycleMonitor, config, logger).addListener(new ManagerLifecycleListener(manager));
        new AnrWatchdog(config, appState);
        // The live channel is suspended while the app is in the background
        appState.addListener(new AppStateListener() {
            public void onBackground() {
                uploader.setSuspended(true);
            }

            public void onForeground(Activity activity) {
                uploader.setSuspended(false);
            }
        });
        new ClassProbe(config).start(app, false);
        ValueResolver resolver = new ValueResolver();
        // The screenshot consumer here logs only each compressed image's size, at debug level.
        ComponentTree tree = new ComponentTree(resolver, runner, new ScreenshotTracker(runner, new Consumer<CompressedImage>() {
            public void accept(CompressedImage image) {
                Log2.debug(TAG, String.valueOf(image.data.size()));
            }
        }), null);
        // The tree is registered with both the lifecycle source and the hook manager, and the
        // interceptor is built around it.
        lifecycleMonitor.register(tree.lifecycleCallbacks());
        new LifecycleHookManager(app.getClassLoader()).addListener(tree);
        new ViewGroupInterceptor(tree);
        // The list view hooks share the resolver that the tree was built with.
        AbsListViewHooks.registerHooks(resolver);
        return new ApptimizeCore(manager, uploader, config, app, appKey, main, secondary, options, props);
    }

    /**
     * Forgets the built parts so that setup can run again, while options, listeners and any
     * pending user id are kept.
     */
    static void clear() {
        core = null;
        stateSyncer = null;
        lifecycleMonitor = null;
        logger = null;
    }

    static void reportUnsupportedDevice(String reason) {
        Log2.warningAltTag(TAG, reason);
    }

    /**
     * Does nothing before setup; otherwise it starts the core's event sink.
     */
    static void onDeviceReady() {
        if (core != null) {
            core.getEventSink().start();
        }
    }

    // Applies the call's own options, if any, before the call reads the experiments
    static void fireUserStartedParticipation(ApptimizeOptions callOptions, ParticipationSource source) {
        // The comparison is by identity: null or setup's own options object skips the task, but an
        // equal, separate object still runs it.
        if (callOptions != null && callOptions != options) {
            new OptionsApplyTask(callOptions, source).run();
        }
    }

    @SuppressWarnings("unchecked")
    static <T> T getVariableValue(ApptimizeVar<T> var, ApptimizeOptions callOptions) {
        // The accessor's default is the starting value, so the caller gets it whenever the
        // runnable leaves ret unset. The unchecked cast relies on the stored value matching T.
        AtomicReference<Object> ret = new AtomicReference<Object>(VariableAccessor.getDefaultValue(var));
        TaskDispatcher.executeSerialized(new VariableValueRunnable(new VariableRequest(var, callOptions), ret));
        return (T) ret.get();
    }

    /**
     * Most public calls pass through here, and DebugFlags.runSafely receives the class tag for its
     * log.
     */
    private static void run(Runnable task) {
        DebugFlags.runSafely(TAG, task);
    }

    /**
     * The serialized dispatch is itself wrapped in run, so the dispatch also goes through
     * runSafely.
     */
    private static void runSerialized(final Runnable task) {
        run(new Runnable() {
            public void run() {
                TaskDispatcher.executeSerialized(task);
            }
        });
    }

    /**
     * The AtomicReference is a mutable holder that the anonymous Runnable can set. If
     * supplier.get() throws, ret keeps the fallback.
     */
    private static <T> T get(final Supplier<T> supplier, T fallback) {
        final AtomicReference<T> ret = new AtomicReference<T>(fallback);
        run(new Runnable() {
            public void run() {
                ret.set(supplier.get());
            }
        });
        return ret.get();
    }

    public static String getStringVariable(String name, String defaultValue) {
        return getStringVariable(name, defaultValue, null);
    }

    public static String getStringVariable(String name, String defaultValue, ApptimizeOptions callOptions) {
        // The default value also serves as the fallback when the lookup does not complete.
        return get(new StringVariableLookup(defaultValue, name, callOptions), defaultValue);
    }

    public static int getIntegerVariable(String name, int defaultValue) {
        return getIntegerVariable(name, defaultValue, null);
    }

    public static int getIntegerVariable(String name, int defaultValue, ApptimizeOptions callOptions) {
        return get(new IntegerVarFetcher(name, defaultValue, callOptions), defaultValue);
    }

    public static void setVariableValue(ApptimizeVar<?> var, Object value) {
        run(new DynamicVarUpdateTask(var, value));
    }

    public static void runTest(String testName, ApptimizeTest test) {
        runTest(testName, test, null);
    }

    public static void runTest(String testName, ApptimizeTest test, ApptimizeOptions callOptions) {
        // The task yields a RuntimeException, or null when there is none. A non-null one is thrown
        // here, outside the guarded run, so it reaches the caller.
        RuntimeException failure = get(new TestFailureCapture(test, testName, callOptions), null);
        if (failure != null) {
            throw failure;
        }
    }

    public static void forceVariant(String testName, String variantMethodName) {
        run(new ExperimentTask(testName, variantMethodName));
    }

    public static void setMode(boolean on) {
        run(new ModeSource(on));
    }

    public static void track(String eventName) {
        run(new EventPostTask(eventName));
    }

    public static void track(String eventName, double value) {
        run(new TrackEventTask(eventName, value));
    }

    public static void trackMetric(String metricName) {
        run(new MetricTracker(metricName));
    }

    public static void trackMetric(String metricName, double value) {
        run(new DeferredMetricTask(metricName, value));
    }

    public static void setUserAttribute(String name, Object value) {
        run(new SetAttributeRequest(name, value));
    }

    public static void setCustomerUserId(String userId) {
        run(new UserSession(userId));
    }

    public static Map<String, ApptimizeTestInfo> getTestInfo() {
        return getTestInfo(null);
    }

    public static Map<String, ApptimizeTestInfo> getTestInfo(ApptimizeOptions callOptions) {
        // Null is the fallback, so callers must handle a null map.
        return get(new TestInfoLoader(callOptions), null);
    }

    public static Map<?, ?> getCurrentSnapshot(ApptimizeOptions callOptions) {
        return get(new ConfigLoad(callOptions), null);
    }

    public static void setOnExperimentRunListener(final OnExperimentRunListener listener) {
        runSerialized(new Runnable() {
            public void run() {
                // The listener is stored even before setup, so build passes it to the manager;
                // when a core exists, it is also set on that core at once.
                runListener = listener;
                if (core != null) {
                    core.setRunListener(listener);
                }
            }
        });
    }

    public static void addOnExperimentsProcessedListener(final OnExperimentsProcessedListener listener) {
        runSerialized(new Runnable() {
            public void run() {
                // Stored in the static list that build passes to new managers, and also given to
                // the current core if there is one.
                processedListeners.add(listener);
                if (core != null) {
                    core.addProcessedListener(listener);
                }
            }
        });
    }

    public static void addUpdateListener(UpdateListener listener) {
        // Added at once on the caller's thread, not through run or the dispatcher.
        updateListeners.add(listener);
    }

    public static void updateOptions(ApptimizeOptions newOptions) {
        run(new OptionsApplyTask(newOptions, ParticipationSource.OPTIONS));
    }

    public static void setLogLevel(ApptimizeOptions.LogLevel level) {
        // Takes effect at once on the caller's thread, whereas setup sets the level from its
        // options.
        Log2.setLevel(level);
    }

    public static void reset() {
        run(new SetupController(true));
    }

    public static void shutdown() {
        runSerialized(new Runnable() {
            public void run() {
                // The shutdown task runs first, while the static parts are still set; clear then
                // empties them so a new setup can run.
                new ShutdownTask().run();
                clear();
            }
        });
    }
}
