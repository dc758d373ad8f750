/*
 * Drives a StateSyncer with hand-built experiment metadata and checks what follows from it. The
 * dispatcher records every experiment it is handed and runs its task at once. The bucket split
 * places the user in variant 701. Result listeners, and the results store that setup installs,
 * receive the new entry along with the previous entry 999, which is listed as paused. Another test
 * feeds a payload the syncer cannot read and expects only a PARSE_FAILURE report. setUp gives each
 * test a fresh Environment, config and secondary database, and tearDown stops that database's
 * storage.
 */
package com.apptimize;

import static org.junit.Assert.*;

import android.content.Context;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Metadata handed to the StateSyncer: its observers see it, the targeting visitors place the user and the
 * result listeners hear of it. The metadata's keys are blank constants, so it is built as fromJson would build it.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineSyncerTest {
    private Environment env;
    private ApptimizeConfig config;
    private LazyDatabaseProvider db;
    /**
     * Every experiment the syncer hands to the observer dispatcher, in the order handed; the first
     * test expects exactly the one submitted segment.
     */
    private final List<BaseExperiment> observed = new ArrayList<BaseExperiment>();
    /**
     * Event types passed to recordException, so a test can assert which failure was reported
     * without inspecting the exception itself.
     */
    private final List<EventType> reported = new ArrayList<EventType>();

    @Before
    public void setUp() {
        Context ctx = RuntimeEnvironment.getApplication();
        env = new Environment() {
            public void recordException(EventType type, Exception ex) {
                // The type is recorded before delegating, so the inherited reporting still runs as
                // it would in a plain Environment.
                reported.add(type);
                super.recordException(type, ex);
            }
        };
        config = new ApptimizeConfig(env, new SessionStore(), new Config(ctx, env));
        // A pool of one thread with an unbounded queue runs the database's background tasks one at
        // a time, in submission order.
        db = new LazyDatabaseProvider(ctx, DbType.SECONDARY, new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>()));
    }

    @After
    public void tearDown() {
        // Stops the storage started for this test's database, so its work does not carry on after
        // the test.
        db.getStorage().stop();
    }

    private StateSyncer syncer() {
        Dispatcher observer = new Dispatcher() {
            // Deferred execution is routed to the immediate path, so every task runs inline on the
            // caller's thread and observed is filled before submitEvent returns.
            public void execute(TaskContext context, Runnable runnable) { executeImmediately(context, runnable); }
            public void executeImmediately(TaskContext context, Runnable runnable) {
                // Casts the task context to BaseExperiment; a context of any other type would
                // throw ClassCastException here.
                observed.add((BaseExperiment) context);
                runnable.run();
            }
        };
        ConfigAccessor groups = new ConfigAccessor(null) {
            // Reports no groups at all, so group membership plays no part in the placement these
            // tests expect.
            public Map<String, Set<String>> getGroups() { return Collections.emptyMap(); }
        };
        // The recording dispatcher is the syncer's only observer, and the same db provider fills
        // both database arguments.
        return new StateSyncer(new SnapshotStore(db, config, false), db, db, Collections.singletonList(observer), null,
                new Scheduler(), new VariableStore(db, config), "key", "device", "app", config, groups);
    }

    private static <T> T make(Class<T> type, Object... args) throws Exception {
        // Takes the first declared constructor and opens it regardless of visibility.
        // getDeclaredConstructors has no fixed order, so each type used here must declare exactly
        // one constructor, and args must match that constructor's parameters.
        Constructor<?> c = type.getDeclaredConstructors()[0];
        c.setAccessible(true);
        return type.cast(c.newInstance(args));
    }

    // A split by the "key" attribute into one bucket: the targeting over bucket 0 places variant 701, the one over 5-6 does not.
    private Segment segment() throws Exception {
        // Both specs are parsed from an empty JSON object and shared by both targetings and the
        // segment.
        TargetingSpec none = TargetingSpec.fromJson(new JSONObject(), null);
        ActionSpec noActions = ActionSpec.fromJson(new JSONObject(), null);
        // Trigger 701 belongs to the targeting that is expected to place the user; its id is what
        // the state ids and the listener's entries must hold.
        ExperimentTargeting in = make(ExperimentTargeting.class, Segments.fromJson(new JSONArray("[[0,1]]")), none,
                noActions, Arrays.asList(new Trigger(701)), Collections.emptyList(), ExperimentOptions.DEFAULT);
        ExperimentTargeting out = make(ExperimentTargeting.class, Segments.fromJson(new JSONArray("[[5,6]]")), none,
                noActions, Arrays.asList(new Trigger(702)), Collections.emptyList(), ExperimentOptions.DEFAULT);
        // Config flags with id 5 and on set to true; the state is expected to key them by the
        // string "5".
        Variant flagged = new Variant("dark-mode", Collections.<RuleEntry>emptyList(),
                Arrays.asList(new ConfigFlags(5, new JSONObject().put("on", true))), null);
        // The single BucketFilter holds both targetings. The condition's Target("banner") is what
        // the state's targets must equal, and the flagged variant's name is the state's only key.
        return make(Segment.class, 4, "home", 2, Collections.emptyList(), Arrays.asList("home"), none, noActions,
                Arrays.asList(new BucketFilter("key", "seed", 1, Arrays.asList(in, out))), Collections.emptyList(),
                Arrays.asList(new Condition(null, null, new Target("banner"))), Arrays.asList(flagged));
    }

    @Test
    public void submittedMetadataPlacesUserAndTellsListeners() throws Exception {
        StateSyncer syncer = syncer();
        final AtomicReference<PreviousResults> heard = new AtomicReference<PreviousResults>();
        syncer.addListener(new ResultsListener() {
            public void onResult(boolean success, PreviousResults results) { heard.set(results); }
            public void onComplete() { }
        });
        // The previous results hold only experiment 999, which the new metadata does not place, so
        // the published results are expected to list it among the paused experiments.
        Map<Long, ExperimentEntry> before = new HashMap<Long, ExperimentEntry>();
        before.put(999L, new ExperimentEntry(999, "gone"));
        // Options with an empty map or list for every argument, plus the default experiment
        // options.
        FilterState options = new FilterState(null, Collections.<String, Object>emptyMap(), Collections.<String, Object>emptyMap(),
                Collections.<String, Boolean>emptyMap(), Collections.<Map<String, Object>>emptyList(),
                Collections.<String, Set<String>>emptyMap(), ExperimentOptions.DEFAULT, 0);
        Segment segment = segment();

        // The snapshot and the state are asserted right after this call returns, but the listener
        // is polled, because its result arrives later.
        syncer.submitEvent(segment, "dest", "metric", new PreviousResults(before, new ArrayList<ExperimentEntry>(), 0),
                new HashSet<Long>(), options);

        assertEquals(Arrays.asList(segment), observed);
        assertSame(segment, syncer.getCurrentSnapshot().getExperiment());
        SessionState state = syncer.getState();
        assertEquals(Collections.singleton(701L), state.getIds());
        assertEquals(Collections.singleton("dark-mode"), state.getKeys());
        assertEquals(Collections.singleton("5"), state.getFlags().keySet());
        assertEquals(Arrays.asList(new Target("banner")), state.getTargets());
        // Waits up to 200 polls of 10 ms each, about 2 s, for the listener's result.
        for (int i = 0; i < 200 && heard.get() == null; i++) Thread.sleep(10);
        assertEquals(Collections.singleton(701L), heard.get().getEntries().keySet());
        // The dropped entry 999 is the first of the paused experiments, and in this case the only
        // one.
        assertEquals(999L, heard.get().getPausedExperiments().get(0).info.getId());
    }

    @Test
    public void blankKeyedPayloadIsReportedAsParseFailure() throws Exception {
        StateSyncer syncer = syncer();
        Map<Object, Object> payload = new HashMap<Object, Object>();
        // A payload whose only entry is the version.
        payload.put("version", 4);
        // Segment's keys are blank, so the payload cannot be read: the code reports it and applies nothing
        syncer.onPayloadReceived(payload);
        assertNull(syncer.getCurrentSnapshot());
        assertTrue(observed.isEmpty());
        // Exactly one report, of type PARSE_FAILURE; any further report of any kind would also
        // fail this equality.
        assertEquals(Arrays.asList(EventType.PARSE_FAILURE), reported);
    }

    // Setup installs the results store as the syncer's listener: the syncer's results become the store's state,
    // and the manager's refresh hands that state back to the syncer, which publishes it again
    @Test
    public void setupInstallsResultStoreThatKeepsSyncerResults() throws Exception {
        // A real setup builds the global core and syncer; the finally block shuts them down so
        // that the static state does not reach later tests.
        Apptimize.setup(RuntimeEnvironment.getApplication(), "key");
        try {
            ExperimentManager manager = Apptimize.core.getExperimentManager();
            ExperimentStore store = manager.resultStore;
            Map<Long, ExperimentEntry> before = new HashMap<Long, ExperimentEntry>();
            before.put(999L, new ExperimentEntry(999, "gone"));
            Apptimize.stateSyncer.submitEvent(segment(), "dest", "metric",
                    new PreviousResults(before, new ArrayList<ExperimentEntry>(), 0), new HashSet<Long>(),
                    manager.buildEvaluationContext());
            // The store receives the syncer's results asynchronously, so this polls until entries
            // appear.
            for (int i = 0; i < 200 && store.getState().getEntries().isEmpty(); i++) Thread.sleep(10);
            assertEquals(Collections.singleton(701L), store.getState().getEntries().keySet());
            assertEquals(999L, store.getState().getPausedExperiments().get(0).info.getId());
            // The version before the refresh. The refresh must republish exactly once, so the
            // version rises by one while the entries and the paused list stay the same.
            long version = store.getState().getVersion();

            manager.refreshWithAttributes(Collections.<String, Object>emptyMap(), Collections.<String, Object>emptyMap());
            for (int i = 0; i < 200 && store.getState().getVersion() == version; i++) Thread.sleep(10);
            assertEquals(version + 1, store.getState().getVersion());
            assertEquals(Collections.singleton(701L), store.getState().getEntries().keySet());
            assertEquals(999L, store.getState().getPausedExperiments().get(0).info.getId());
        } finally {
            Apptimize.shutdown();
        }
    }
}
