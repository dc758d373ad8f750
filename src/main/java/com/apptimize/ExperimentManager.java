/*
 * ExperimentManager coordinates the client's experiment state. It merges attribute maps into the
 * scoped attribute store, drives ExperimentPipeline refreshes, records participation, metrics and
 * events through EventRecorder and MetricStore, and asks the Syncer to upload them. The
 * constructor wires hook, pipeline and syncer listeners, restores enrolled ids from the StateStore
 * and then runs a first refresh. completeRefresh and finishRefresh post-process refresh results,
 * re-record enrollments and trigger syncing. Most mutating methods hold the instance lock and
 * return early once the volatile shutdown flag is set, and listener lists are copy-on-write so
 * they can be iterated while other threads add to them.
 */
package com.apptimize;

import android.content.Context;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Manages experiment data
 */
public class ExperimentManager {
    final Syncer syncer;
    final EventRecorder eventRecorder;
    final boolean trackingEnabled;
    static final String TAG = ExperimentManager.class.getSimpleName();
    private final AttributeBag scopeStore;
    private final VariableStore flagStore;
    private final HookRegistry hooks;
    private final SessionStore sessionStore;
    private final ParticipationStore participationStore;
    private final UserAttributeSource userAttributes;
    private final HistoryProvider attributeSource;
    private final MetricStore settings;
    private final StateStore store;
    private final Context context;
    private final TaskExecutor taskQueue;
    private final ExperimentPipeline experimentPipeline;
    private ApptimizeConfig configProvider;
    private IdentityProvider identityProvider;
    private final boolean useLegacyApi;

    private final String deviceId;
    private String userId;
    /**
     * Experiment ids whose participation was already recorded since completeRefresh last cleared
     * the set; enrollByName and enrollExperiment use the boolean result of add so recording
     * happens once per id per refresh cycle.
     */
    private final Set<Long> trackedIds = new HashSet<Long>();
    /**
     * Enrolled ids handed to the state syncer and pipeline on every refresh; restored from stored
     * ClientState in the constructor, changed by enrollId, removeEnrolledId and clearEnrolledIds,
     * and persisted by saveEnrolledIds.
     */
    private final Set<Long> enrolledIds;
    /**
     * Reflective handles filled by loadReflectionMethods; invokeLegacyTrack does nothing unless
     * both are non-null.
     */
    private Method legacyTrackMethod = null;
    private Method legacyParticipantsMethod = null;
    private Apptimize.OnExperimentRunListener runListener;
    private Uploader flagSender;
    /**
     * Local-mode counter maintained by adjustActiveRunCount; reaching zero makes the pipeline
     * apply its pending work.
     */
    private int activeRunCount = 0;
    // keeps the results that the state syncer publishes; set by setup
    ExperimentStore resultStore;
    /**
     * Volatile so that the unsynchronized early-return checks in methods such as trackMetric and
     * enrollExperiment see a shutdown made on another thread.
     */
    volatile boolean shutdown = false;

    List<ExperimentListener> experimentListeners = new CopyOnWriteArrayList<ExperimentListener>();
    List<Apptimize.OnExperimentsProcessedListener> processedListeners = new CopyOnWriteArrayList<Apptimize.OnExperimentsProcessedListener>();
    private List<TrackingListener> eventListeners = new CopyOnWriteArrayList<TrackingListener>();

    /**
     * The order of steps matters: the pipeline must exist before syncer.attach and setListener,
     * and enrolledIds must be assigned before the final refresh, which passes that set to the
     * pipeline. configProvider is dereferenced on the first line, so it cannot be null.
     */
    public ExperimentManager(StateStore store,
                             EventRecorder eventRecorder,
                             HistoryProvider attributeSource,
                             MetricStore settings,
                             AttributeBag scopeStore,
                             VariableStore flagStore,
                             HookRegistry hooks,
                             ParticipationStore participationStore,
                             Apptimize.OnExperimentRunListener runListener,
                             List<Apptimize.OnExperimentsProcessedListener> processedListeners,
                             UserAttributeSource userAttributes,
                             String appKey,
                             String deviceId,
                             String userId,
                             Map<String, Object> initialAppAttributes,
                             Map<String, Object> initialUserAttributes,
                             StateSource stateDataSource,
                             StateSource stateRefresher,
                             FreshnessChecker freshnessChecker,
                             Syncer syncer,
                             Context context,
                             ApptimizeConfig configProvider,
                             IdentityProvider identityProvider,
                             boolean trackingEnabled,
                             boolean useLegacyApi) {
        this.sessionStore = configProvider.getSession();
        this.store = store;
        this.eventRecorder = eventRecorder;
        this.attributeSource = attributeSource;
        this.settings = settings;
        this.scopeStore = scopeStore;
        this.flagStore = flagStore;
        this.hooks = hooks;
        this.participationStore = participationStore;
        this.userAttributes = userAttributes;
        this.deviceId = deviceId;
        this.userId = userId;
        this.syncer = syncer;
        this.context = context;
        this.configProvider = configProvider;
        this.runListener = runListener;
        // A null listener list is tolerated; otherwise its entries are copied into this manager's
        // own copy-on-write list.
        if (processedListeners != null) this.processedListeners.addAll(processedListeners);
        this.trackingEnabled = trackingEnabled;
        this.identityProvider = identityProvider;
        this.useLegacyApi = useLegacyApi;
        // Single task queue on the default pool, used by queueTrackEvent and for deferred
        // run-listener callbacks.
        this.taskQueue = new TaskExecutor(ThreadPool.defaultPool);

        // Reflection lookup runs before the first refresh so invokeLegacyTrack can see the handles
        // from the start.
        loadReflectionMethods();

        // Builds the uploader by binding a method of this class that takes an Integer and building
        // against the config tracker; if the method lookup throws NoSuchMethodException the error
        // is logged and flagSender is left unset.
        try {
            flagSender = new ReflectiveBinder(this)
                    .bind(lookupStrings[17], ReflectiveBinder.declaredMethod(ExperimentManager.class, "", Integer.class))
                    .build(configProvider.getTracker());
        } catch (NoSuchMethodException e) {
            Log2.error(TAG, lookupStrings[19], e);
        }

        // Hook results come back to this manager through HookResultsListener.
        hooks.addListener(new HookResultsListener(this));

        // The pipeline receives its use cases in this order: identity, the hook registry's use
        // case, then the freshness checker.
        List useCases = new ArrayList();
        useCases.add(new IdentityUseCase(identityProvider));
        useCases.add(hooks.getUseCase());
        useCases.add(freshnessChecker);
        this.experimentPipeline = new ExperimentPipeline(
                store,
                stateDataSource,
                stateRefresher,
                useCases,
                this,
                identityProvider,
                flagStore,
                deviceId,
                userId,
                appKey,
                configProvider,
                hooks.getTagResolver());
        syncer.attach(this);
        experimentPipeline.setListener(new PipelineListener(this));
        // Enrolled ids come from the persisted state when one exists; with nothing stored the set
        // starts empty.
        ClientState enrolledState = store.load();
        if (enrolledState != null) {
            enrolledIds = enrolledState.getEnrolledIds();
            Log2.info(TAG, lookupStrings[18] + enrolledIds.toString());
        } else {
            enrolledIds = new HashSet<Long>();
        }

        // The first refresh merges the initial application and user attributes passed to the
        // constructor.
        refreshWithAttributes(initialAppAttributes, initialUserAttributes);
    }

    synchronized void refreshWithAttributes(Map<String, Object> newAppAttributes, Map<String, Object> newUserAttributes) {
        // EmptyRunnable is used as the completion callback, so callers of this entry point get no
        // notification beyond the refresh itself.
        refreshExperiments(newAppAttributes, newUserAttributes, new EmptyRunnable(this));
    }

    private synchronized void refreshExperiments(Map<String, Object> newAppAttributes, Map<String, Object> newUserAttributes, Runnable refreshCallback) {
        // The non-short-circuit | makes both merges run; with || a change in application
        // attributes would skip merging the user attributes. The flag is true if either scope
        // changed.
        boolean attributesChanged = (scopeStore.mergeValues(AttributeScope.APPLICATION, newAppAttributes) |
                scopeStore.mergeValues(AttributeScope.USER, newUserAttributes));

        // The counter snapshot is taken before the refresh and carried through
        // AttributesUpdateRunnable, so later steps can compare or restore counts as they stood at
        // refresh start.
        CounterSnapshot refreshCounts = settings.snapshot();

        // The static state syncer is read once into a local; remote state is applied only when
        // both it and resultStore (set by setup) are present.
        StateSyncer stateSyncer = Apptimize.stateSyncer;
        if (resultStore != null && stateSyncer != null) {
            stateSyncer.applyRemoteState(resultStore.getState(), enrolledIds, buildEvaluationContext(), new EmptyRunnable(this));
        }
        // The pipeline gets the current enrolled ids and a freshly built evaluation context; the
        // callback carries the attributesChanged flag, the snapshot and the caller's runnable.
        experimentPipeline.refresh(refreshCounts, enrolledIds, buildEvaluationContext(), new AttributesUpdateRunnable(this, attributesChanged, refreshCounts, refreshCallback));
    }

    /**
     * Pushes the resolved state into the participation store, re-records every enrollment when
     * attributes changed, and forces an immediate sync when new counts exist or events are
     * pending.
     */
    synchronized void finishRefresh(final boolean attributesChanged, CounterSnapshot refreshCounts) {
        Log2.verbose(TAG, lookupStrings[16]);
        ResolvedState extraData = getStoredRecord();

        if (extraData != null) {
            participationStore.update(extraData);
        }

        if (attributesChanged) {
            List<ParticipationRecord> records = new LinkedList<ParticipationRecord>();
            // One ParticipationRecord is built per id in the pipeline's enrolled set, in that
            // set's iteration order.
            for (long expId : getEnrolledIds()) {
                records.add(buildRecord(expId));
            }
            eventRecorder.recordEnrollments(getEnrolledIds(), records);
        }

        // Example: a snapshot count of 5 against a sent count of 3 calls syncNow; 3 against 3 with
        // nothing pending skips the sync.
        if ((refreshCounts.getCount() > settings.getSentCount()) || (eventRecorder.hasPending())) {
            syncer.syncNow();
        }
    }

    /**
     * Holds the instance lock for the whole pipeline call and passes a fresh metric snapshot and
     * evaluation context.
     */
    synchronized void trackEvent(BaseExperiment experiments, String event, String value, boolean legacyApi) {
        if (shutdown) return;
        experimentPipeline.trackEvent(experiments, event, value, legacyApi, settings.snapshot(), enrolledIds, buildEvaluationContext());
    }

    void queueTrackEvent(final BaseExperiment experiments, final String event, final String value, final boolean legacyApi) {
        // Hands the same arguments to an EventTrackTask on the task queue, so the caller returns
        // without taking the instance lock.
        taskQueue.execute(new EventTrackTask(this, experiments, event, value, legacyApi));
    }

    public synchronized void sendTrackEvent(BaseExperiment experiments, String event, String value) {
        if (shutdown) return;
        // Like trackEvent but goes through pipeline.track, which takes no legacy flag.
        experimentPipeline.track(experiments, event, value, settings.snapshot(), enrolledIds, buildEvaluationContext());
    }

    public synchronized void sendEvent(BaseExperiment experiments) {
        if (shutdown) return;
        experimentPipeline.process(experiments);
    }

    public synchronized void flush() {
        if (shutdown) return;
        experimentPipeline.flush();
    }

    /**
     * Ends a refresh cycle. It clears trackedIds so each experiment can record participation
     * again, records a refresh event with the enrolled records, updates participation, restores
     * counters from the snapshot, merges profile attributes from the user attribute source,
     * requests a sync and schedules follow-up tasks.
     */
    synchronized void completeRefresh(boolean attributesChanged, CounterSnapshot refreshCounts) {
        trackedIds.clear();

        List<ParticipationRecord> records = new LinkedList<ParticipationRecord>();
        for (long expId : getEnrolledIds()) {
            records.add(buildRecord(expId));
        }
        // The config version is replaced by -1 when attributes changed or no state exists.
        // Example: version 12 with unchanged attributes records 12; the same version with changed
        // attributes records -1.
        if (attributesChanged || getCurrentState() == null) {
            eventRecorder.recordRefresh(-1, getEnrolledIds(), records);
        } else {
            eventRecorder.recordRefresh(getCurrentState().getConfig().getVersion(), getEnrolledIds(), records);
        }
        participationStore.update(getStoredRecord());

        // MetricStore is reset to the metrics and counts captured when the refresh started.
        settings.restore(refreshCounts.getMetrics(), refreshCounts.getCounts());

        Map<String, Object> oldAttrs;
        // A RuntimeException from the attribute source is logged at debug level and treated as no
        // attributes, so the profile merge receives an empty map.
        try {
            oldAttrs = userAttributes.getAttributes();
        } catch (RuntimeException ex) {
            Log2.debug(TAG, lookupStrings[55], ex);
            oldAttrs = new HashMap<String, Object>();
        }
        // Enrollments are recorded again only when the profile merge reports a change.
        if (scopeStore.mergeValues(AttributeScope.PROFILE, oldAttrs)) {
            eventRecorder.recordEnrollments(getEnrolledIds(), records);
        }

        // requestSync is used here, unlike the immediate syncNow in finishRefresh.
        syncer.requestSync();

        // Both follow-up tasks are submitted to the shared ThreadPool.executor and run on its
        // threads, not on the caller's.
        scheduleRefresh();
        scheduleProcessedNotification();
    }

    final synchronized void scheduleRefresh() {
        DeferredDispatchTask refresher = new DeferredDispatchTask(this);
        ThreadPool.executor.submit(refresher);
    }

    final synchronized void scheduleProcessedNotification() {
        ThreadPool.executor.submit(new ExperimentRefreshTask(this));
    }

    /**
     * Bundles the current attributes, participation values, flags, history, event tags and
     * identity into a FilterState used by every refresh and track call.
     */
    final synchronized FilterState buildEvaluationContext() {
        // The last constructor argument is the current config version, or 0 when the pipeline has
        // no state yet.
        int lastSyncTime = getCurrentState() != null ? getCurrentState().getConfig().getVersion() : 0;
        return new FilterState(userAttributes, getAttributes(), getVariantMap(), getFlags(), getHistory(), getEventTags(), identityProvider.getIdentity(), lastSyncTime);
    }

    /**
     * Enroll this user in the given experiment
     */
    public synchronized void enrollId(Long id) {
        if (shutdown) return;

        enrolledIds.add(id);
        refreshWithAttributes(Collections.<String, Object>emptyMap(), Collections.<String, Object>emptyMap());
        saveEnrolledIds();
    }

    /**
     * Remove the tracking of the specified experiment
     */
    public synchronized void removeEnrolledId(Long id) {
        if (shutdown) return;

        // Removing an absent id is a no-op on the set, but the refresh and save still run.
        enrolledIds.remove(id);
        refreshWithAttributes(Collections.<String, Object>emptyMap(), Collections.<String, Object>emptyMap());
        saveEnrolledIds();
    }

    /**
     * Remove all tracked enrollments
     */
    public synchronized void clearEnrolledIds() {
        if (shutdown) return;

        // Empties the local set, then refreshes and persists the empty set.
        enrolledIds.clear();
        refreshWithAttributes(Collections.<String, Object>emptyMap(), Collections.<String, Object>emptyMap());
        saveEnrolledIds();
    }

    public synchronized void addExperimentListener(ExperimentListener listener) {
        experimentListeners.add(listener);
    }

    public synchronized void addEventListener(TrackingListener listener) {
        eventListeners.add(listener);
    }

    /**
     * Persists the enrolled ids into the existing stored ClientState. When nothing has been stored
     * yet, it logs an error and saves nothing, so those enrollments stay in memory only.
     */
    public synchronized void saveEnrolledIds() {
        if (shutdown) return;

        ClientState currentState = store.load();
        if (currentState == null) {
            Log2.error(TAG, lookupStrings[11]);
            return;
        }
        currentState = currentState.withEnrolledIds(enrolledIds);
        store.save(currentState);
    }

    public synchronized void saveIdentity() {
        if (shutdown) return;

        // Same load-modify-save pattern as saveEnrolledIds, writing the session store's current id
        // instead.
        ClientState currentState = store.load();
        if (currentState == null) {
            Log2.error(TAG, lookupStrings[0]);
            return;
        }
        currentState = currentState.withSession(sessionStore.getCurrentId());
        store.save(currentState);
    }

    public synchronized Long getLastSyncTime() {
        // Returns null when no state has been stored.
        ClientState result = store.load();
        if (result != null)
            return result.getLastSyncTime();
        else
            return null;
    }

    /**
     * Not synchronized as a whole; only the pending-apply step takes the lock.
     */
    void adjustActiveRunCount(Integer adjustment) {
        Log2.debug(TAG, lookupStrings[36] + adjustment);

        // Outside local mode the adjustment is handed to the flag sender instead of being counted here
        if (!configProvider.getTracker().isLocal()) {
            flagSender.record(lookupStrings[35], activeRunCount, adjustment);
            return;
        }

        // Local mode only. Example: a count of 1 with adjustment -1 reaches 0 and triggers
        // applyPending, while 0 with +1 becomes 1 and does nothing. A null adjustment throws
        // NullPointerException when it is unboxed here.
        activeRunCount += adjustment;
        Log2.debug(TAG, lookupStrings[34] + activeRunCount);
        if (activeRunCount == 0) {
            synchronized (this) {
                experimentPipeline.applyPending();
            }
        }
    }

    public void registerHook(HookResponse hookResponse) {
        // Routes the hook response's callbacks to this manager through a HookHandler.
        hookResponse.setHandler(new HookHandler(this));
    }

    /**
     * Not synchronized; only the shutdown flag is checked before the records are forwarded to the
     * recorder.
     */
    public void addPendingRecords(List<PendingRecord> pendingRecords) {
        if (shutdown) return;
        eventRecorder.addPending(pendingRecords);
    }

    public void removePendingRecords(List<PendingRecord> pendingRecords) {
        if (shutdown) return;

        eventRecorder.removePending(pendingRecords);
    }

    @SuppressWarnings("unchecked")
    public VariantValue getExperimentValue(String codeBlockName) {
        if (shutdown) return null;

        // Stays null when there is no resolved state or the name has no experiment id, in which
        // case no enrollment notification is sent.
        Long experimentId = null;
        try {
            synchronized (this) {
                ResolvedState experimentData = getStoredRecord();
                if (experimentData != null) {
                    experimentId = experimentData.getExperimentIds().get(codeBlockName);
                    VariantValue newCodeBlock = experimentData.getActiveVariations().get(codeBlockName);
                    if (newCodeBlock != null) {
                        return newCodeBlock;
                    } else {
                        VariantValue oldCodeBlock = experimentData.getFallbackVariations().get(codeBlockName);
                        if (oldCodeBlock != null) {
                            if (oldCodeBlock instanceof DefaultVariation) {
                                Log2.info(TAG, lookupStrings[15] + LogFormat.quote(codeBlockName) + lookupStrings[14]);
                            } else {
                                Log2.info(TAG, lookupStrings[12] + LogFormat.quote(codeBlockName) + lookupStrings[13]);
                            }
                        }
                        return oldCodeBlock;
                    }
                }
            }
        } finally {
            // The finally block runs after the synchronized block has exited, so enrollment
            // listeners are called without the lock held, on both the active and the fallback
            // return paths.
            if (experimentId != null) {
                notifyExperimentEnrolled(experimentId);
            }
        }

        return null;
    }

    private void notifyExperimentEnrolled(long experimentId) {
        // An exception thrown by a listener propagates to the caller and skips the remaining
        // listeners.
        for (TrackingListener listener : eventListeners) {
            listener.onEnrolled(experimentId);
        }
    }

    private void notifyTrackListeners(final String event, final EventType type, final Map<String, Object> properties) {
        for (TrackingListener listener : eventListeners) {
            listener.onEvent(event, type, properties);
        }
    }

    /**
     * Runs legacy tracking synchronously when the primary goal was reached, then defers the
     * run-listener callback to the task queue. Returns early when there is no resolved state, no
     * config, or the experiment is missing from the config.
     */
    private synchronized void notifyRunListener(Long expId, final boolean primaryGoalReached) {
        final ResolvedState extraData = getStoredRecord();
        if (extraData == null) return;
        ConfigData experiment = extraData.getState().getConfig();
        // instanceof is false for a null config, so this acts as a null check.
        if (!(experiment instanceof ConfigData)) return;
        final Experiment participatingExp = experiment.getExperiment(expId);
        if (primaryGoalReached && participatingExp != null) {
            invokeLegacyTrack(participatingExp);
        }
        if (runListener == null || participatingExp == null) return;

        taskQueue.execute(new Runnable() {
            @Override
            public void run() {
                invokeRunListener(participatingExp, primaryGoalReached);
            }
        });
    }

    /**
     * Reads the listener under the lock but invokes it outside, so a slow callback does not block
     * other synchronized calls; the listener may have been replaced after the callback was queued.
     */
    private void invokeRunListener(Experiment experiment, boolean primaryGoalReached) {
        Apptimize.OnExperimentRunListener listener;
        synchronized (this) {
            listener = this.runListener;
        }
        if (listener != null) {
            listener.onExperimentRun(experiment.getTestName(), experiment.getVariantName(), primaryGoalReached);
        }
    }

    /**
     * Applies only to code blocks with an active variation. Participation and the run listener are
     * recorded on every call, but marking the enrollment, the participation event, the
     * participation attributes and the sync request happen once per experiment per refresh cycle,
     * because they are gated by trackedIds.
     */
    public synchronized void enrollByName(String codeBlockName) {
        if (shutdown) return;

        ResolvedState experimentData = getStoredRecord();
        if (experimentData == null) return;

        Long runningExpId = experimentData.getExperimentIds().get(codeBlockName);
        if (runningExpId == null) return;

        if (experimentData.getActiveVariations().containsKey(codeBlockName)) {
            final boolean primaryGoal = participationStore.recordParticipation(runningExpId, getExperimentData(runningExpId).getPhase());
            notifyRunListener(runningExpId, primaryGoal);
            if (trackedIds.add(runningExpId)) {
                settings.markEnrolled(runningExpId);
                eventRecorder.recordParticipation(buildRecord(runningExpId));
                trackEnrollment(runningExpId);
                syncer.requestSync();
            }
        }
    }

    /**
     * Returns null when there is no current state, no config, or the id is not in the config.
     */
    private Experiment getExperimentData(long runningExpId) {
        ClientState data = experimentPipeline.getCurrentState();
        if (data == null) return null;

        ConfigData expOrNull = data.getConfig();
        if (!(expOrNull instanceof ConfigData)) return null;

        return expOrNull.getExperiment(runningExpId);
    }

    /**
     * Copies the experiment's id, cycle and phase into a record; it needs the experiment to be
     * present in the current config.
     */
    ParticipationRecord buildRecord(long runningExpId) {
        Experiment pdata = getExperimentData(runningExpId);
        return new ParticipationRecord(pdata.getExperimentId(), pdata.getCycle(), pdata.getPhase());
    }

    /**
     * Skips experiments whose phase is -1. Otherwise it stores the phase in the PARTICIPATION
     * scope under two keys, one built from the experiment id and cycle and one from the variant id
     * and cycle. The keys are written only when at least one of them is missing.
     */
    private void trackEnrollment(long runningExpId) {
        Experiment exp = getExperimentData(runningExpId);
        if (exp.getPhase() != -1) {
            final String expKey = "" + runningExpId + "" + exp.getCycle();
            final String vrtKey = "" + exp.getVariantId() + "" + exp.getCycle();
            if (scopeStore.getValue(AttributeScope.PARTICIPATION, expKey) == null || scopeStore.getValue(AttributeScope.PARTICIPATION, vrtKey) == null) {
                Log2.verbose(TAG, lookupStrings[10] + expKey + lookupStrings[8] + vrtKey + lookupStrings[7] + String.valueOf(exp.getPhase()));

                // PARTICIPATION writes go through setScopeAttributes, which never starts a refresh
                // for that scope.
                setAttributeInScope(AttributeScope.PARTICIPATION, expKey, exp.getPhase());
                setAttributeInScope(AttributeScope.PARTICIPATION, vrtKey, exp.getPhase());
            } else {
                Log2.verbose(TAG, lookupStrings[9]);
            }
        }
    }

    /**
     * Uses two separate lock sections. The first claims the id in trackedIds; a second caller for
     * the same id then sees a duplicate, re-notifies the run listener with false if the id is
     * enrolled, and returns without notifying enrollment listeners. Only the caller that claimed
     * the id records participation.
     */
    public void enrollExperiment(long expId) {
        if (shutdown) {
            DebugTrace.log(lookupStrings[27] + expId);
            return;
        }

        DebugTrace.log(lookupStrings[28] + expId);

        synchronized (this) {
            if (!trackedIds.add(expId)) {
                DebugTrace.logValue(lookupStrings[26], expId);

                if (getEnrolledIds().contains(expId)) {
                    DebugTrace.logValue(lookupStrings[24], expId);
                    notifyRunListener(expId, false);
                }
                return;
            }
        }
        try {
            synchronized (this) {
                // The enrollment is marked in the metric store and a sync is requested even when
                // the id is not in the enrolled set; participation, the run listener and
                // attributes are handled only for enrolled ids.
                settings.markEnrolled(expId);
                if (getEnrolledIds().contains(expId)) {
                    DebugTrace.logValue(lookupStrings[25], expId);
                    eventRecorder.recordParticipation(buildRecord(expId));

                    boolean primaryGoalReached = participationStore.recordParticipation(expId, getExperimentData(expId).getPhase());
                    notifyRunListener(expId, primaryGoalReached);
                    trackEnrollment(expId);
                }
                syncer.requestSync();
            }
        } finally {
            // Enrollment listeners run outside the lock and are notified even if recording throws.
            notifyExperimentEnrolled(expId);
        }
    }

    /**
     * Adds value to the named metric, records a custom event whose properties hold the value, and
     * notifies listeners while holding the lock.
     */
    public void trackMetric(String name, double value) {
        if (shutdown) return;

        synchronized (this) {
            settings.incrementMetric(name, value);
            Map<String, Object> props = new HashMap<String, Object>();
            props.put(lookupStrings[37], value);
            eventRecorder.recordEvent(name, EventType.CUSTOM, props);
            notifyTrackListeners(name, EventType.CUSTOM, props);
            syncer.requestSync();
        }
    }

    public void trackIncrement(String name) {
        if (shutdown) return;

        synchronized (this) {
            // Same as trackMetric with an increment of 1.0 and no properties.
            settings.incrementMetric(name, 1.0);
            Map<String, Object> props = new HashMap<String, Object>();
            eventRecorder.recordEvent(name, EventType.CUSTOM, props);
            notifyTrackListeners(name, EventType.CUSTOM, props);
            syncer.requestSync();
        }
    }

    /**
     * Listeners are notified before the lock is taken and before the event is recorded. A null
     * name throws only after the shutdown check.
     */
    public void trackEventWithType(String name, EventType type, Map<String, Object> props) {
        if (shutdown) return;

        if (name == null) throw new NullPointerException(lookupStrings[22]);

        notifyTrackListeners(name, type, props);

        synchronized (this) {
            // LIFECYCLE and ATTRIBUTE events are recorded but never counted; other types increment
            // a metric keyed by the type's v3 prefix plus the name from buildEventName.
            if ((type != EventType.LIFECYCLE) && (type != EventType.ATTRIBUTE)) {
                settings.incrementMetric(type.getV3Prefix() + buildEventName(name, type, props), 1.0);
            }
            eventRecorder.recordEvent(name, type, props);
            syncer.requestSync();
        }
    }

    /**
     * For SCREEN and INTERACTION events the metric name is assembled from event properties; every
     * other type uses the event name as is. A separator is inserted only when something has
     * already been appended, and props must be non-null for these two types.
     */
    private static String buildEventName(String name, EventType type, Map<String, Object> props) {
        if ((type == EventType.SCREEN) || (type == EventType.INTERACTION)) {
            String compoundName = "";

            if (props.containsKey(lookupStrings[39]))
                compoundName += props.get(lookupStrings[45]);
            // The two middle segments are mutually exclusive: which one applies depends on the
            // value of a single property.
            if (lookupStrings[43].equals(props.get(lookupStrings[48]))) {
                if (props.containsKey(lookupStrings[51])) {
                    if (compoundName.length() > 0)
                        compoundName += lookupStrings[40];
                    compoundName += props.get(lookupStrings[53]);
                }
            } else if ((lookupStrings[50].equals(props.get(lookupStrings[47]))) && (props.containsKey(lookupStrings[54]))) {
                if (compoundName.length() > 0)
                    compoundName += lookupStrings[44];
                compoundName += props.get(lookupStrings[52]);
            }
            // The last segment is appended with a separator or alone, depending on whether
            // anything precedes it. If no property matches, nothing is appended and the metric key
            // is the type prefix alone.
            if (props.containsKey(lookupStrings[46])) {
                if (compoundName.length() > 0)
                    compoundName += lookupStrings[49] + props.get(lookupStrings[41]) + "";
                else
                    compoundName += props.get(lookupStrings[42]);
            }

            return compoundName;
        } else {
            return name;
        }
    }


    public void recordAttributes(String prefix, Map<String, Object> attributes) {
        if (shutdown) return;

        // Attributes go straight to the recorder without passing through the scope store or a
        // refresh.
        synchronized (this) {
            eventRecorder.recordAttributes(prefix, attributes);
            syncer.requestSync();
        }
    }

    public void trackSimpleEvent(String name) {
        if (shutdown) return;

        Map<String, Object> emptyProps = new HashMap<String, Object>();
        // As in trackEventWithType, listeners hear the event before it is counted and recorded;
        // trackIncrement does the same work in the opposite order.
        notifyTrackListeners(name, EventType.CUSTOM, emptyProps);
        synchronized (this) {
            settings.incrementMetric(name, 1.0);
            eventRecorder.recordEvent(name, EventType.CUSTOM, emptyProps);
            syncer.requestSync();
        }
    }

    public void setMetric(String metricName, double value) {
        if (shutdown) return;

        synchronized (this) {
            // Overwrites the metric instead of adding to it, and records the new value in the
            // event properties.
            settings.setMetric(metricName, value);
            Map<String, Object> props = new HashMap<String, Object>();
            props.put(lookupStrings[38], value);
            eventRecorder.recordEvent(metricName, EventType.CUSTOM, props);
            notifyTrackListeners(metricName, EventType.CUSTOM, props);
            syncer.requestSync();
        }
    }

    /**
     * Collects state, a counter snapshot, attributes, the sent count and pending records under the
     * lock, then performs the network send outside it so other synchronized calls are not blocked
     * during I/O. Returns without sending when there is no current state or no upload targets.
     */
    public void sendPendingRequests() {
        if (shutdown) return;

        ClientState state;
        CounterSnapshot refreshCounts;
        Map<String, Object> newAppAttributes;
        Map<String, Object> newUserAttributes;
        long sentCount;
        List records;
        List expSettings;

        synchronized (this) {
            state = experimentPipeline.getCurrentState();
            if (state == null) {
                Log2.debug(TAG, lookupStrings[56]);
                return;
            }

            refreshCounts = settings.snapshot();
            newAppAttributes = scopeStore.getUnqualifiedValues(AttributeScope.APPLICATION);
            newUserAttributes = scopeStore.getValues();
            sentCount = settings.getSentCount();

            // Pending records are read before the upload-target check; when there are no targets
            // they stay pending for a later call.
            records = eventRecorder.getPending();

            expSettings = state.getConfig().getUploadTargets();
            if (expSettings == null || expSettings.size() == 0) {
                Log2.debug(TAG, lookupStrings[57]);
                return;
            }
        }
        HttpURLConnection connection = syncer.send(expSettings, state, refreshCounts, newAppAttributes, newUserAttributes, sentCount, records, getStoredRecord());
        if (connection != null) {
            // Only the counts in the snapshot are marked as sent, so metrics recorded during the
            // upload remain unsent. A null connection leaves counts and records untouched for a
            // retry.
            settings.markSent(refreshCounts);
            eventRecorder.onSent(records, connection);
        }
    }

    public synchronized void shutdown() {
        // The flag is set first so that guarded calls return immediately, then the recorder,
        // metric store and syncer are shut down. Getters, listener registration and setUserId do
        // not check the flag.
        this.shutdown = true;
        eventRecorder.shutdown();
        settings.shutdown();
        syncer.shutdown();
    }

    public synchronized List<TestRecord> getTestRecords() {
        // Returns a new empty list when shut down or when the pipeline has no resolved state.
        if (shutdown) return new ArrayList<TestRecord>();

        ResolvedState state = experimentPipeline.getResolvedState();
        if (state == null) return new ArrayList<TestRecord>();

        return state.getTestRecords();
    }

    public synchronized ClientState getCurrentState() {
        return experimentPipeline.getCurrentState();
    }

    public synchronized void setAttribute(final String key, Object val) {
        setAttributeInScope(AttributeScope.APPLICATION, key, val);
    }

    public synchronized void setAttributeInScope(final AttributeScope scope, final String key, final Object val) {
        // Wraps the single pair in a SingleEntryMap so it follows the same merge path as bulk
        // updates.
        setScopeAttributes(scope, new SingleEntryMap(this, key, val));
    }

    public synchronized void setScopeAttributes(final AttributeScope scope, final Map<String, Object> values) {
        if (shutdown) return;

        // A refresh starts only when the merge reports a change and the scope is not
        // PARTICIPATION.
        if (scopeStore.mergeValues(scope, values)) if (scope != AttributeScope.PARTICIPATION)
            notifyStateChanged(lookupStrings[33]);
    }

    public synchronized void refreshScope(final AttributeScope scope) {

        refreshScopes(Arrays.asList(scope));
    }

    /**
     * Clears qualified values in each listed scope, then requests a refresh unconditionally, even
     * for an empty list.
     */
    public synchronized void refreshScopes(final List<AttributeScope> scopes) {
        if (shutdown) return;

        for (AttributeScope scope : scopes) {
            scopeStore.removeQualified(scope);
        }
        notifyStateChanged(lookupStrings[23]);
    }

    /**
     * Refreshes only when the pipeline has state with a config. The debug message is passed to the
     * DebugLogTask used as the refresh callback.
     */
    private synchronized void notifyStateChanged(String debugMessage) {
        ClientState state = experimentPipeline.getCurrentState();
        if (state == null || !(state.getConfig() instanceof ConfigData)) return;

        refreshExperiments(Collections.<String, Object>emptyMap(), Collections.<String, Object>emptyMap(), new DebugLogTask(this, debugMessage));
    }

    /**
     * Looks up a helper class and two of its methods, which are later invoked with a null
     * receiver. A missing class is logged at info level and a missing method at warn level; if the
     * first method is found and the second is not, only legacyTrackMethod is set.
     */
    private synchronized void loadReflectionMethods() {
        try {
            Class<?> trackHelper = Class.forName(lookupStrings[5]);

            legacyTrackMethod = trackHelper.getDeclaredMethod(lookupStrings[4], String.class, Map.class);
            legacyParticipantsMethod = trackHelper.getDeclaredMethod(lookupStrings[2], String.class, String[].class);

            Log2.info(TAG, lookupStrings[1]);
        } catch (ClassNotFoundException e) {
            Log2.info(TAG, lookupStrings[3]);
        } catch (NoSuchMethodException e) {
            Log2.warn(TAG, lookupStrings[6]);
        }
    }

    public synchronized void invokeLegacyTrack(Experiment experiment) {
        // Requires both handles and useLegacyApi to be set.
        if (legacyTrackMethod == null || legacyParticipantsMethod == null || !useLegacyApi) return;

        try {
            String packageName = lookupStrings[63];
            String experimentName = experiment.getTestName();
            String variantName = experiment.getVariantName();

            Map<String, String> newProps = new HashMap<String, String>();
            newProps.put(lookupStrings[59], experiment.getTestName());
            newProps.put(lookupStrings[62], experiment.getVariantName());
            // The third property concatenates the test and variant names.
            newProps.put(lookupStrings[60], experimentName + "" + variantName);

            legacyTrackMethod.invoke(null, packageName, newProps);

            // The participant list covers enrolled experiments from getTestInfoMap whose info
            // reports participation, each entry joining test and variant names.
            Map<String, ApptimizeTestInfo> infoMap = getTestInfoMap();
            List<String> participants = new ArrayList<String>();
            for (String name : infoMap.keySet()) {
                ApptimizeTestInfo info = infoMap.get(name);
                if (info.userHasParticipated()) {
                    participants.add(info.getTestName() + "" + info.getEnrolledVariantName());
                }
            }
            legacyParticipantsMethod.invoke(null, packageName, participants.toArray(new String[participants.size()]));
        } catch (IllegalAccessException e) {
            Log2.warn(TAG, lookupStrings[61]);
        } catch (InvocationTargetException e) {
            Log2.warn(TAG, lookupStrings[58]);
        }

    }

    /**
     * Builds one ApptimizeTestInfo per enrolled id that exists in the current config, logging and
     * skipping unknown ids. Entries are keyed by test name, so a later experiment with the same
     * test name replaces the earlier one. Returns an empty unmodifiable map when there is no state
     * or config.
     */
    public synchronized Map<String, ApptimizeTestInfo> getTestInfoMap() {
        Map<String, ApptimizeTestInfo> out = new HashMap<String, ApptimizeTestInfo>();
        ClientState experiments = experimentPipeline.getCurrentState();
        if (experiments == null) return Collections.unmodifiableMap(out);

        ConfigData staticData = experiments.getConfig();
        if (!(staticData instanceof ConfigData))
            return Collections.unmodifiableMap(out);

        ConfigData dynamicExperiments = staticData;

        Map<Long, Long> firstParticipatedTimes = participationStore.getFirstParticipationTimes();

        for (Long expId : getEnrolledIds()) {

            Experiment experiment = dynamicExperiments.getExperiment(expId);

            if (experiment == null) {
                Log2.warn(TAG, lookupStrings[21] + expId + lookupStrings[20]);
                continue;
            }

            Date firstParticipated = null;
            if (firstParticipatedTimes.containsKey(expId)) {
                // java.util.Date reads the stored long as milliseconds since the epoch.
                firstParticipated = new Date(firstParticipatedTimes.get(expId));
            }
            Date lastParticipated = null;
            if (experiment.getLastParticipation() != null) {
                lastParticipated = new Date(experiment.getLastParticipation());
            }
            int latestVariant = 0;
            // This key uses the experiment id and cycle, the same form trackEnrollment writes
            // first, so latestVariant holds that stored phase or 0 when it is absent.
            final String vrtKey = "" + expId + "" + experiment.getCycle();
            Integer vrtLocalInt = (Integer) scopeStore.getValue(AttributeScope.PARTICIPATION, vrtKey);
            if (vrtLocalInt != null) {
                latestVariant = vrtLocalInt;
            }

            ApptimizeTestInfo info = new ApptimizeTestInfo(experiment.getTestName(),
                    experiment.getVariantId(),
                    experiment.getVariantName(),
                    expId,
                    lastParticipated,
                    firstParticipated,
                    participationStore.hasParticipated(expId),
                    experiment.getCycle(),
                    experiment.getPhase(),
                    latestVariant);

            out.put(experiment.getTestName(), info);
        }

        return Collections.unmodifiableMap(out);
    }

    /**
     * Unlike getTestInfoMap, this covers every experiment in the config, enrolled or not, keyed by
     * experiment id; both the outer and inner maps are unmodifiable.
     */
    public synchronized Map<Long, Map<String, Object>> getExperimentsData() {
        Map<Long, Map<String, Object>> out = new HashMap<Long, Map<String, Object>>();
        ClientState experiments = experimentPipeline.getCurrentState();
        if (experiments == null) return Collections.unmodifiableMap(out);

        ConfigData staticData = experiments.getConfig();
        if (!(staticData instanceof ConfigData))
            return Collections.unmodifiableMap(out);

        ConfigData dynamicExperiments = staticData;

        for (Experiment experiment : dynamicExperiments.getExperiments()) {
            Map<String, Object> info = new HashMap<String, Object>();

            info.put(lookupStrings[30], experiment.getExperimentId());
            info.put(lookupStrings[32], experiment.getVariantName());
            info.put(lookupStrings[31], experiment.getVariantId());
            info.put(lookupStrings[29], experiment.getTestName());

            out.put(experiment.getExperimentId(), Collections.unmodifiableMap(info));
        }

        return Collections.unmodifiableMap(out);
    }

    public synchronized void setUserId(String id) {
        // A change is detected with a null-safe comparison, so setting the same id, including null
        // to null, does nothing.
        if (!CommonUtils.equalsNullSafe(userId, id)) {
            userId = id;
            eventRecorder.setUserId(id);
            experimentPipeline.setUserId(id);
            // Clears qualified values in seven scopes and refreshes; PARTICIPATION values are kept
            // across user changes.
            refreshScopes(Arrays.asList(AttributeScope.PROFILE, AttributeScope.APPLICATION, AttributeScope.SESSION, AttributeScope.TARGETING, AttributeScope.SEGMENT, AttributeScope.DERIVED, AttributeScope.USER));
        }
    }

    public String getUserId() { return this.userId; }
    public String getDeviceId() { return this.deviceId; }

    public void setRunListener(Apptimize.OnExperimentRunListener runListener) {
        this.runListener = runListener;
    }

    public void addProcessedListener(Apptimize.OnExperimentsProcessedListener processedListener) {
        this.processedListeners.add(processedListener);
    }

    public void removeProcessedListener(Apptimize.OnExperimentsProcessedListener processedListener) {
        this.processedListeners.remove(processedListener);
    }

    final synchronized Set<Long> getEnrolledIds() {
        // Returns the pipeline's enrolled set, not the local enrolledIds field.
        return experimentPipeline.getEnrolledIds();
    }

    public synchronized UserAttributeSource getUserAttributes() { return this.userAttributes; }

    public synchronized ResolvedState getStoredRecord() {
        return experimentPipeline.getResolvedState();
    }

    public synchronized Map<String, Object> getAttributes() {
        // An unmodifiable view over the store's combined values.
        return Collections.unmodifiableMap(this.scopeStore.getValues());
    }

    public synchronized Map<String, Object> getVariantMap() {
        // Participation values are read without qualification; these are the keys trackEnrollment
        // writes.
        return this.scopeStore.getUnqualifiedValues(AttributeScope.PARTICIPATION);
    }

    public synchronized Map<String, Object> getScopeFromStore(EntryFilter scope) {
        return this.scopeStore.filter(scope);
    }

    public synchronized Map<String, Object> getScopeValues(AttributeScope scope) {
        return this.scopeStore.getUnqualifiedValues(scope);
    }

    public synchronized Map<String, Boolean> getFlags() {
        return Collections.unmodifiableMap(this.flagStore.getCachedValues());
    }

    public synchronized Map<String, Set<String>> getEventTags() {
        return Collections.unmodifiableMap(this.hooks.getEventTags());
    }

    public synchronized List<Map<String, Object>> getHistory() {
        return Collections.unmodifiableList(this.attributeSource.getHistory());
    }

    /**
     * Static variant of getScopeValues for callers that hold an AttributeBag but no manager.
     */
    public static Map<String, Object> getScopeValuesFrom(AttributeBag scopeStore, AttributeScope scopeId) {
        return scopeStore.getUnqualifiedValues(scopeId);
    }

    // ####### OBFUSCATED STRINGS ########
    private static final String[] lookupStrings;
    static {
        String[] encoded = {
                "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", ""
        };
        // The loop runs to the length of decoded, so encoded must have at least 64 entries.
        String[] decoded = new String[64];
        for (int index = 0; index < decoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            for (int position = 0; position < chars.length; position++) {
                int key;
                // Each character is XORed with one of five keys chosen by its position modulo 5,
                // so the key sequence repeats every five characters.
                switch (position % 5) {
                    case 0: key = 99; break;
                    case 1: key = 55; break;
                    case 2: key = 106; break;
                    case 3: key = 67; break;
                    default: key = 42; break;
                }
                chars[position] = (char) (chars[position] ^ key);
            }
            // The decoded strings are interned before being stored in lookupStrings.
            decoded[index] = new String(chars).intern();
        }
        lookupStrings = decoded;
    }
    // ###### END OBFUSCATED STRINGS ####
}
