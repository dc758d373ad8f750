/*
 * Keeps the app's active session snapshot and the state computed from it, and publishes each
 * change to local observers and through a reflectively bound remote client. Snapshots live in one
 * of two stores: the initial store and a base store that, once it holds data or a session is
 * committed, becomes current and marks a custom store as active. Incoming events pass a newness
 * check, then go through observer dispatch into processSession. That method runs several visitor
 * chains over the segment to build placements, cached values and targets, then configures the
 * scheduler. Every state change records a checksum of the cached ids and keys through the remote
 * client, so both sides can compare state.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.Adler32;

import org.json.JSONException;

/**
 * Holds the current session snapshot and the session state derived from it, and publishes
 * changes to the registered observers and the remote binder.
 */
public class StateSyncer implements ReplicatedStore {
    static final String TAG;
    private final ApptimizeConfig context;
    private ConfigAccessor deviceInfo;
    private final String apiKey;
    private String deviceId;
    private final String appName;
    private final VariableStore sessionTracker;
    private final Scheduler scheduler;
    private final List<Dispatcher> observers;
    private final SnapshotStore initialStore;
    private final SnapshotStore baseStore;
    SnapshotStore currentStore;
    private final ExperimentManager uploader;
    private AppInfo configProvider;
    private Uploader rpcClient;
    /**
     * Counts connection-lost calls while a custom store is active; commitSession resets it to
     * zero.
     */
    private int pendingCount = 0;

    /**
     * Copy-on-write list, so listeners can be iterated on another thread while addListener
     * appends.
     */
    List<ResultsListener> listeners = new CopyOnWriteArrayList<ResultsListener>();

    private static final String[] STRINGS;

    static {
        // Strings are stored XOR-encoded with a five-value key.
        String[] encoded = new String[] {"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""};
        String[] decoded = new String[encoded.length];
        // Each character is XORed with a key chosen by its position modulo 5, so positions 0, 5,
        // 10 share one key. The interned results fill STRINGS, which the log and record calls
        // below index into.
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            for (int position = 0; position < chars.length; position++) {
                int key;
                switch (position % 5) {
                    case 0:
                        key = 90;
                        break;
                    case 1:
                        key = 57;
                        break;
                    case 2:
                        key = 21;
                        break;
                    case 3:
                        key = 82;
                        break;
                    default:
                        key = 116;
                        break;
                }
                chars[position] = (char) (chars[position] ^ key);
            }
            decoded[index] = new String(chars).intern();
        }
        STRINGS = decoded;
        TAG = StateSyncer.class.getSimpleName();
    }

    /**
     * Derived session state; stays null until processSession, restoreState or applyRemoteState
     * assigns it, and readers below treat null as "no state".
     */
    private SessionState cachedState;

    public StateSyncer(SnapshotStore initialStore, AppInfo _configProvider,
            AppInfo baseAppInfo, List<Dispatcher> observers,
            ExperimentManager uploader, Scheduler _scheduler, VariableStore sessionTracker,
            String apiKey, String deviceId, String appName, ApptimizeConfig context, ConfigAccessor deviceInfo) {
        // Both fields start on the initial store, so hasCustomStore is false until the base-store
        // check below switches stores.
        this.currentStore = this.initialStore = initialStore;
        this.configProvider = _configProvider;
        this.observers = observers;
        this.uploader = uploader;
        this.scheduler = _scheduler;
        this.sessionTracker = sessionTracker;
        this.apiKey = apiKey;
        this.appName = appName;
        this.context = context;
        this.deviceInfo = deviceInfo;

        setDeviceId(deviceId);

        Log2.info(TAG, STRINGS[7]);

        baseStore = new SnapshotStore(baseAppInfo, context, true);

        // A base store that already holds a snapshot becomes current at startup, which makes
        // hasCustomStore true from the first call.
        if (baseStore.load() != null) {
            currentStore = baseStore;
            baseStore.touch();
        }
        try {

            // Binds three record names to methods of this class so remote records can call back
            // into it.
            rpcClient = (new ReflectiveBinder(this))
                    .bind(STRINGS[8], ReflectiveBinder.declaredMethod(StateSyncer.class, "", Map.class, Map.class, Map.class, Map.class
                            , Set.class, Set.class, List.class))
                    .bind(STRINGS[6], ReflectiveBinder.declaredMethod(StateSyncer.class, ""))
                    .bind(STRINGS[10], ReflectiveBinder.declaredMethod(StateSyncer.class, "", Map.class))
                    .build(context.getTracker());

        } catch (NoSuchMethodException ex) {
            Log2.errorAltTag(TAG, STRINGS[9], ex);
        }
        setDeviceId(deviceId);

    }

    @Override
    public synchronized long computeChecksum() {
        Adler32 checksum = new Adler32();

        Set<Long> experimentIds = new HashSet<Long>();
        Set<String> appliedVariants = new HashSet<String>();

        if (cachedState != null) {
            experimentIds = cachedState.getIds();
            appliedVariants = cachedState.getKeys();
        }

        CryptoUtils.updateChecksum(checksum, CryptoUtils.hashValue(experimentIds));
        CryptoUtils.updateChecksum(checksum, CryptoUtils.hashValue(appliedVariants));

        return checksum.getValue();
    }

    @Override
    public void flush() {
    }

    @Override
    public void startListening() {
    }

    @Override
    public void sync() {
    }

    /**
     * Submits a new snapshot; while a custom store is active it is only saved to the initial store.
     */
    public synchronized void submitEvent(Segment experiment, String destination,
            String metricName, PreviousResults previous,
            Set<Long> inclusions, FilterState options) {
        // Without a custom store the event competes for the current store with force set to false.
        // With one, the snapshot is only parked in the initial store, where revertToDefault later
        // finds it.
        if (!hasCustomStore()) {
            submitEventInternal(experiment, destination, metricName, false, previous, inclusions,
                    options);
        } else {
            MetaMetaData current = new MetaMetaData(appName, destination, metricName,
                    context.getSession().getCurrentId(), experiment, inclusions, CommonUtils.currentTimeSeconds());
            initialStore.save(current);
        }
    }

    /**
     * Re-applies whatever snapshot the current store holds. A segment goes through observer
     * dispatch into ApplyStateTask; any other experiment type reloads cachedState from config
     * storage and only notifies. With no stored snapshot the callback runs at once, so the caller
     * is always called back on each path shown.
     */
    public synchronized void applyRemoteState(PreviousResults previous, Set<Long> inclusions,
            FilterState options, Runnable callback) {

        MetaMetaData offline = currentStore.load();
        if (offline != null) {
            BaseExperiment geometry = offline.getExperiment();
            if (geometry instanceof Segment) {
                dispatch(geometry, new ApplyStateTask(this, geometry, previous
                        , offline, inclusions, options, callback));
            } else {
                cachedState = ConfigParser.load(configProvider.getStorage(), context);
                dispatch(geometry, new ReloadNotifyTask(this, callback));
            }
        } else {
            Log2.debugAltTag(TAG, STRINGS[5]);
            callback.run();
        }
    }

    /**
     * The destination must be a Segment, since it is cast below. Example: current priority 5 and
     * destination 3 skips the update; 3 against 3 proceeds, because only a strictly higher current
     * priority blocks it.
     */
    synchronized void applyToCurrent(BaseExperiment destination, PreviousResults previous
            , MetaMetaData meta, Set<Long> manuallyPrioritised, FilterState options) {
        MetaMetaData original = getCurrentSnapshot();
        // Skip when the current snapshot has a higher priority than the destination.
        if (original == null || !(original.getExperiment().getPriority() > destination.getPriority())) {
            Segment destinationSegment = (Segment) destination;
            processSession(destinationSegment, previous, meta, manuallyPrioritised, options);
        }
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    static Runnable createNotifyTask(BaseExperiment state, PreprocessorList<Dispatcher> observers
            , Runnable callback) {
        return new NotifyTask(observers, callback, state);
    }

    static Runnable createDispatchTask(BaseExperiment state, PreprocessorList<Dispatcher> observer_list
    ,
            Runnable callback) {
        return new PreprocessRunnable(observer_list, callback, state);
    }

    /**
     * Runs the notify task synchronously on the calling thread, wrapping the observer list; used
     * for new events.
     */
    private void dispatchWithListeners(BaseExperiment state, Runnable callback) {
        createNotifyTask(state, PreprocessorList.of(observers), callback).run();
    }

    /**
     * Same as dispatchWithListeners but through the preprocessing runnable; used when re-applying
     * stored state.
     */
    private void dispatch(BaseExperiment state, Runnable callback) {
        createDispatchTask(state, PreprocessorList.of(observers), callback).run();
    }

    /**
     * Does nothing unless tracking has started and a custom store is active. The first call only
     * touches the current store; the second reverts. Later calls change nothing until
     * commitSession resets the counter, and after the revert the custom-store check returns early
     * anyway.
     */
    void onConnectionLost() {
        if (!context.getTracker().isStarted()) {
            return;
        }
        if (!hasCustomStore()) {
            return;
        }
        // The second call reverts to the initial store.
        if (++pendingCount == 2) {
            revertToDefault();
        } else if (pendingCount == 1) {
            currentStore.touch();
        }
    }

    /* Makes the base store current and publishes the given segment. */
    public void commitSession(Segment model) {
        // Store switch and counter reset happen under the lock; the upload and remote record run
        // after it is released.
        synchronized (this) {
            pendingCount = 0;
            Log2.info(TAG, STRINGS[12]);
            currentStore = baseStore;
            currentStore.touch();
            currentStore.flush();
        }
        // The track event is queued before serialization, so a JSON failure below still leaves it
        // queued and only skips the remote record.
        uploader.queueTrackEvent(model, "", null, true);
        try {
            rpcClient.record(STRINGS[13], computeChecksum(), JsonUtils.toMap(model.toJson()));
        } catch (JSONException ex) {
            Log2.warningAltTag(TAG, STRINGS[14], ex);
            context.getEnvironment().recordException(EventType.PARSE_FAILURE, ex);
        }
    }

    /**
     * Overwrite state with default
     */
    public void revertToDefault() {
        BaseExperiment geometry = null;
        MetaMetaData stash = null;
        synchronized (this) {
            currentStore.touch();
            currentStore = initialStore;
            stash = currentStore.load();
            if (stash != null) {
                geometry = stash.getExperiment();
            }
        }
        if (geometry instanceof Segment) {
            uploader.queueTrackEvent((Segment) geometry, stash.getDestination(), stash.getMetricName(), true);
        }
        rpcClient.record(STRINGS[11], computeChecksum(), (Map) null);
    }

    /**
     * A null body means the remote side cleared its state, so this side reverts. A body that fails
     * to parse is logged and recorded, and nothing is committed.
     */
    public void onPayloadReceived(Map<Object, Object> body) {
        if (body == null) {
            revertToDefault();
        } else {
            Segment model = null;
            try {
                model = Segment.fromJson(JsonUtils.toJson(body), context);
            } catch (JSONException e) {
                Log2.warningAltTag(TAG, STRINGS[15], e);
                context.getEnvironment().recordException(EventType.PARSE_FAILURE, e);
            }
            if (model != null) {
                commitSession(model);
            }
        }
    }

    /**
     * @param force when true, the event is dispatched even if the stored snapshot is not older
     */
    synchronized void submitEventInternal(Segment experiment
            , String destination, String metricName, boolean force, PreviousResults previous
            , Set<Long> inclusions
            , FilterState options) {
        // The new snapshot is stamped with the current session id and time in seconds, so isNewer
        // can compare session keys.
        MetaMetaData stored = currentStore.load();
        MetaMetaData current = new MetaMetaData(appName, destination
                , metricName, context.getSession().getCurrentId(), experiment
                , inclusions, CommonUtils.currentTimeSeconds());
        // A newer snapshot is dispatched to observers, and MetaDataUpdateRunnable carries it on
        // with its priority. Otherwise it is only saved, replacing the stored one without
        // recomputing state.
        if (force || isNewer(stored, current)) {
            final int level = experiment.getPriority();
            dispatchWithListeners(experiment, new MetaDataUpdateRunnable(this
                    , level, current, experiment, previous, inclusions, options));
        } else {
            currentStore.save(current);

        }
    }

    /**
     * Turns each cached value into a JSON-derived map so it can cross the remote boundary; keys
     * are kept as they are.
     */
    private static Map<String, Map<Object, Object>> convertToMaps(Map<String, CachedValue> cache) {
        Map<String, Map<Object, Object>> out = new HashMap<String, Map<Object, Object>>();
        for (Map.Entry<String, CachedValue> entry : cache.entrySet()) {
            out.put(entry.getKey(), JsonUtils.toMap(entry.getValue().toJson()));
        }
        return out;
    }

    /**
     * Inverse of convertToMaps. A ClassCastException from malformed input is rethrown as
     * JSONException, so restoreState's single parse-failure path handles it.
     */
    private Map<String, CachedValue> convertFromMaps(Map<String
            , Map<Object, Object>> cache) throws JSONException {
        Map<String, CachedValue> out = new HashMap<String, CachedValue>();
        for (Map.Entry<String, Map<Object, Object>> entry : cache.entrySet()) {
            try {
                out.put(entry.getKey(), CachedValue
                        .fromJson(JsonUtils.toJson(entry.getValue()), context));
            } catch (ClassCastException ex) {
                throw new JSONException(ex.getMessage());
            }
        }
        return out;
    }

    /**
     * Rebuilds cachedState from the plain maps and lists sent by the remote side. On a JSON or
     * config failure the error is logged and recorded, and cachedState keeps its previous value.
     */
    private synchronized void restoreState(Map<Object, Object> offline
            , Map<String, Map<Object, Object>> variants
            , Map<String
            , Map<Object, Object>> flags, Map<String, Long> sorting_keys
            , Set<Long> overrides
            , Set<String> assignments
            , List<Object> targets) {
        try {
            cachedState = new SessionState(MetaMetaData
                    .fromJson(JsonUtils.toJson(offline)
                            , context), convertFromMaps(variants)
                    , convertFromMaps(flags), sorting_keys, overrides
                    , assignments
                    , Target.fromJsonArray(JsonUtils.toJsonArray(targets)));
        } catch (JSONException e) {
            Log2.warningAltTag(TAG, STRINGS[3], e);
            context.getEnvironment().recordException(EventType.PARSE_FAILURE, e);
        } catch (ConfigException e) {
            Log2.warningAltTag(TAG, STRINGS[4], e);
            context.getEnvironment().recordException(EventType.PARSE_FAILURE, e);
        }
    }

    private synchronized void saveState(MetaMetaData currentMeta, Map<String
            , CachedValue> cachedVariables
            , Map<String, CachedValue> cachedFlags, Map<String, Long> sorting_keys
            , Set<Long> sessionKeys, Set<String> keys, List<Target> activeTargets) {
        // cachedState is assigned before the record call, so computeChecksum already covers the
        // new state.
        cachedState = new SessionState(currentMeta, cachedVariables
                , cachedFlags, sorting_keys, sessionKeys, keys, activeTargets);
        try {
            rpcClient.record(STRINGS[16], computeChecksum()
                    , JsonUtils.toMap(currentMeta.toJson())
                    , convertToMaps(cachedVariables)
                    , convertToMaps(cachedFlags), sorting_keys
                    , sessionKeys
                    , keys, JsonUtils.toList(Target.toJsonArray(activeTargets)));
        } catch (JSONException ex) {
            Log2.warningAltTag(TAG, STRINGS[17], ex);
            context.getEnvironment().recordException(EventType.PARSE_FAILURE, ex);
        }
    }

    /**
     * Works on fresh local collections, so no result is visible until saveState runs near the end.
     * Variables are evaluated first so getCachedValues reflects this segment before the options
     * are enriched with flags, groups and priority.
     */
    synchronized void processSession(Segment experiment
            , PreviousResults previous
            , MetaMetaData meta, Set<Long> manuallyPrioritised, FilterState options) {
        // Copied because entries are appended below; the original list in previous is left
        // unchanged.
        List<ExperimentEntry> previousFlags = new ArrayList<ExperimentEntry>(previous.getPausedExperiments());
        Map<Long, ExperimentEntry> previousPlacements = previous.getEntries();
        final Map<Long, ExperimentEntry> placements = new HashMap<Long, ExperimentEntry>();
        Map<String, Long> sorting_keys = new HashMap<String, Long>();
        Map<String, CachedValue> cachedVariables = new HashMap<String, CachedValue>();
        Map<String, CachedValue>
                cachedFlags = new HashMap<String, CachedValue>();

        sessionTracker.evaluateVariables(experiment.getVariants(), options);

        options = options.withFlags(sessionTracker.getCachedValues()).withVariants(deviceInfo.getGroups()).withLevel(experiment.getPriority());

        Set<Long> keys = new HashSet<Long>();
        List<Target> activeTargets = new ArrayList<Target>();

        ConfigBuilder config = ConfigBuilder.defaults();

        // Primary rules act as a gate for the all-rules branch of each condition; a null rule list
        // counts as visible.
        boolean visible = allMatch(experiment.getPrimaryRules(), options);

        // Flag collection runs only when no experiments were manually prioritised.
        if (manuallyPrioritised.isEmpty()) {
            buildFilters(experiment, cachedFlags, sorting_keys
                    , activeTargets, options, context);
        }

        Set<String> sessionKeys = collectSessionKeys(experiment, manuallyPrioritised
                , options);

        buildPipeline(experiment, previousPlacements, placements
                , cachedVariables, keys
                , sorting_keys
                , activeTargets, config
                , manuallyPrioritised
                , options, apiKey
                , deviceId, context);

        for (Condition condition : experiment.getConditions()) {
            // The any-rules path ignores visibility, and an empty any-list never matches, so such
            // a condition needs all its rules plus a visible segment.
            if (anyMatches(condition.getAnyRules(), options)
                    || (allMatch(condition.getAllRules(), options) && visible)) {
                activeTargets.add(condition.getTarget());
            }
        }
        // Placements that existed before but were not produced this pass are carried over as
        // paused entries. Example: previous ids {1, 2} and new {2} add entry 1 to the paused list.
        for (Map.Entry<Long, ExperimentEntry> entry : previousPlacements.entrySet()) {
            Long id = entry.getKey();
            if (!placements.containsKey(id)) {
                previousFlags.add(entry.getValue());
            }
        }
        // The scheduler is configured from the builder filled by buildPipeline's config visitor,
        // so this must follow buildPipeline.
        scheduler.configure(config.build());

        // Save the current state
        saveState(meta, cachedVariables, cachedFlags
                , sorting_keys
                , keys
                , sessionKeys, activeTargets);

        // The new results carry -1L as the third argument, and publishing posts them to the state
        // thread and records a checksum.
        PreviousResults update = new PreviousResults(placements, previousFlags, -1L);
        publishUpdate(update);
        Log2.verboseAltTag(TAG, STRINGS[2] + sessionKeys);
        Log2.infoAltTag(TAG, STRINGS[1]);
    }

    /**
     * Returns true on the first rule that evaluates to TRUE; null results count as not matching,
     * and an empty list gives false.
     */
    private static boolean anyMatches(List<RuleEntry> assignments
            , FilterState options) {
        for (RuleEntry rule : assignments) {
            Boolean result = rule.evaluate(options);
            if (result != null && result) {
                return true;
            }
        }
        return false;

    }

    /**
     * Null or FALSE results fail the check; a null or empty list passes.
     */
    private static boolean allMatch(List<RuleEntry> assignments
            , FilterState options) {
        if (assignments == null) {
            return true;
        }
        for (RuleEntry rule : assignments) {
            Boolean result = rule.evaluate(options);
            if (result == null || !result) {
                return false;
            }

        }
        return true;
    }

    /**
     * The include and filtering visitors are both given to the collecting visitor and registered
     * with the composite, so the collector sees the same include and filter decisions the
     * composite applies during the walk.
     */
    private static Set<String> collectSessionKeys(Segment experiment
            , Set<Long> effectedExperiments
            , FilterState options) {
        CollectingVisitor collectingVisitor = new CollectingVisitor();
        IncludeVisitor includeExperiments = new IncludeVisitor(effectedExperiments);
        collectingVisitor.includeVisitor = includeExperiments;
        FilteringVisitor filteringVisitor = new FilteringVisitor(options);
        collectingVisitor.filteringVisitor = filteringVisitor;
        RuleCollection compositeVisitor = new RuleCollection(collectingVisitor);
        compositeVisitor.addExpression(includeExperiments);
        compositeVisitor.addExpression(filteringVisitor);
        experiment.accept(compositeVisitor);
        return collectingVisitor.collectedKeys;
    }

    /**
     * Wires the visitor graph, then walks the segment once. Results land in the caller's
     * collections and builder through StateVisitor and ParametersForwarder. All cross-references
     * must be set before accept runs.
     */
    private static void buildPipeline(Segment experiment, Map<Long, ExperimentEntry> previousPlacements
            , Map<Long, ExperimentEntry> placements
            , Map<String, CachedValue> cachedState
            , Set<Long> keys, Map<String, Long> sorting_keys
            , List<Target> activeTargets
            , ConfigBuilder builder, Set<Long> effectedExperiments
            , FilterState options
            , String apiKey, String deviceId, ApptimizeConfig context) {
        StateVisitor stateVisitor = new StateVisitor(previousPlacements
                , placements, keys
                , cachedState, sorting_keys, activeTargets, context);
        GraphVisitor graphVisitor = new GraphVisitor(null);
        ParametersForwarder configVisitor = new ParametersForwarder(builder);
        // Each target is visited by the graph visitor first, then the state visitor, then the
        // config forwarder.
        CompositeVisitor targetVisitorChain = new CompositeVisitor(graphVisitor, new CompositeVisitor(stateVisitor, configVisitor));

        FilteringVisitor filteringVisitor = new FilteringVisitor(options);
        MetricVisitor metricVisitor = new MetricVisitor();
        IncludeVisitor includeExperiments = new IncludeVisitor(effectedExperiments);
        IntentVisitor intentVisitor = new IntentVisitor();

        // The root visitor gets the key and device id plus the target chain; the filtering,
        // include, range, metric and intent visitors are registered as its expressions in this
        // order.
        AttributeRule variantsVisitor = new AttributeRule(apiKey, deviceId, targetVisitorChain);
        RangeFilter resolvingVisitor = new RangeFilter(variantsVisitor);
        variantsVisitor.addExpression(filteringVisitor);
        variantsVisitor.addExpression(includeExperiments);
        variantsVisitor.addExpression(resolvingVisitor);
        variantsVisitor.addExpression(metricVisitor);
        variantsVisitor.addExpression(intentVisitor);

        // The metric and graph visitors share the root's filtering and include instances, so every
        // stage reads one consistent filter and include state.
        metricVisitor.referenceVisitor = resolvingVisitor;
        metricVisitor.filteringVisitor = filteringVisitor;
        metricVisitor.includeVisitor = includeExperiments;

        graphVisitor.filteringVisitor = filteringVisitor;
        graphVisitor.includeVisitor = includeExperiments;
        graphVisitor.metricVisitor = metricVisitor;

        ParametersForwarder.setEnabled(configVisitor, metricVisitor);
        stateVisitor.intentVisitor = intentVisitor;
        stateVisitor.metricVisitor = metricVisitor;

        experiment.accept(variantsVisitor);
    }

    /**
     * Fills the flag cache, sorting keys and targets through a collecting visitor that shares one
     * filter and one flag-include visitor with the rule collection it is wrapped in.
     */
    private static void buildFilters(Segment experiment
            , Map<String, CachedValue> cachedState
            , Map<String, Long> sorting_keys
            , List<Target> activeTargets
            , FilterState options
            , ApptimizeConfig context) {
        FlagCollectingVisitor collectingVisitor = new FlagCollectingVisitor(cachedState, sorting_keys, activeTargets, context);
        FlagIncludeVisitor includeExperiments = new FlagIncludeVisitor();
        collectingVisitor.includeVisitor = includeExperiments;
        FilteringVisitor filteringVisitor = new FilteringVisitor(options);
        collectingVisitor.filterVisitor = filteringVisitor;
        experiment.accept(new RuleCollection(collectingVisitor)
                .addExpression(filteringVisitor).addExpression
                        (includeExperiments));
    }

    /**
     * A snapshot counts as newer when nothing is stored, its priority is strictly higher, the
     * stored one is not a Segment, or the destination or session key differs. Example: stored and
     * incoming both at priority 2 with the same destination and session give false, so the caller
     * only saves.
     */
    private static boolean isNewer(MetaMetaData stored, MetaMetaData in) {
        return (stored == null)
                || in.getExperiment().getPriority() > stored.getExperiment().getPriority()
                || !(stored.getExperiment() instanceof Segment)
                || !in.getDestination().equals(stored.getDestination())
                || !in.getSessionKey().equals(stored.getSessionKey());
    }

    public synchronized void addListener(ResultsListener listener) {
        listeners.add(listener);
    }

    /**
     * Listener delivery is posted to the state thread rather than run inline, while the checksum
     * record is sent right away.
     */
    private synchronized void publishUpdate(PreviousResults update) {
        context.getSession().post(ThreadType.STATE, new SyncResultTask(this, update));
        rpcClient.record(STRINGS[0], computeChecksum());
    }

    /**
     * Posts a deferred notify task to the state thread; nothing is recomputed here.
     */
    synchronized void requestRefresh() {
        context.getSession().post(ThreadType.STATE, new DeferredNotifyTask(this));
    }

    /**
     * Reference comparison: true whenever the base store, not the initial one, is current.
     */
    final synchronized boolean hasCustomStore() {
        return currentStore != initialStore;
    }

    public synchronized MetaMetaData getCurrentSnapshot() {
        return currentStore.load();
    }

    /**
     * Returns an empty set rather than null when no state has been computed.
     */
    public synchronized Set<Long> getKnownIds() {
        return cachedState != null ? cachedState.getIds() : Collections.<Long>emptySet();
    }

    public synchronized SessionState getState() {
        return cachedState;
    }

}
