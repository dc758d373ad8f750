/*
 * Builds a full ExperimentManager for each test from real stores, a database on a one-thread
 * executor and a local HTTP server that receives result uploads. Anonymous sources and listeners
 * feed it a prepared ClientState and record what it reports. serve sets the state and manager
 * wires the parts; tests then drive the manager, or an ApptimizeCore over it, and poll the
 * recording lists, because runs, processing and uploads finish on other threads. Stores are opened
 * by fixed names on the same application context, so a second manager in one test reads what the
 * first one saved.
 */
package com.apptimize;

import static org.junit.Assert.*;

import android.content.Context;

import com.apptimize.stubs.ReplacementServer;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Drives the experiment engine as ApptimizeCore does, with the parts wired as the library wires them.
 * The metadata's JSON keys are blank constants, so the client state is built from objects.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineManagerTest {
    private Context ctx;
    private Environment env;
    private ApptimizeConfig config;
    private ReplacementServer server;
    /**
     * Read on every load, so calling serve again changes what later loads return.
     */
    private ClientState served;
    /**
     * When set before manager() is called, this StateStore serves as the state store and as both
     * state sources, in place of the anonymous source.
     */
    private StateStore metaStore;
    /**
     * Filled by the run listener as test/variant/first; the list is copy-on-write because the test
     * polls it while other threads may add to it.
     */
    private final List<String> runs = new CopyOnWriteArrayList<String>();
    /**
     * Names of the CheckoutTest methods that runTest invoked.
     */
    private final List<String> ran = new ArrayList<String>();
    /**
     * Every database made by manager(), so tearDown can stop their storage.
     */
    private final List<LazyDatabaseProvider> dbs = new ArrayList<LazyDatabaseProvider>();
    /**
     * Each metadata object handed to the state source, in order.
     */
    private final List<BaseExperiment> handed = new CopyOnWriteArrayList<BaseExperiment>();
    /**
     * One entry for each onExperimentsProcessed call.
     */
    private final List<Boolean> processed = new CopyOnWriteArrayList<Boolean>();

    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        env = new Environment();
        // A fresh environment and config for each test; the same config goes into every manager
        // and core the test builds.
        config = new ApptimizeConfig(env, new SessionStore(), new Config(ctx, env));
        server = ReplacementServer.start();
    }

    @After
    public void tearDown() {
        server.close();
        for (LazyDatabaseProvider db : dbs) db.getStorage().stop();
    }

    private ExperimentManager manager() {
        // Each manager gets its own database on a single-thread executor, recorded so tearDown can
        // stop it.
        LazyDatabaseProvider db = new LazyDatabaseProvider(ctx, DbType.MAIN,
                new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>()));
        dbs.add(db);
        VariableStore flags = new VariableStore(db, config);
        // Records the metadata and returns whatever served holds at that moment.
        StateSource source = new StateSource() {
            public ClientState load(BaseExperiment metadata) {
                handed.add(metadata);
                return served;
            }
        };
        // The only user attribute is os=android.
        UserAttributeSource attributes = new UserAttributeSource() {
            public Map<String, Object> getAttributes() { return Collections.<String, Object>singletonMap("os", "android"); }
            public boolean hasKey(String key) { return "os".equals(key); }
            public Object getValue(String key) { return getAttributes().get(key); }
        };
        ExperimentManager em = new ExperimentManager(metaStore != null ? metaStore : new StateStore(ctx, "state"), new EventRecorder(ctx, "events", null),
                new HistoryProvider() {
                    public List<Map<String, Object>> getHistory() { return Collections.emptyList(); }
                }, new MetricStore(), new AttributeBag(), flags, new HookRegistry(), new ParticipationStore(ctx, "participation"),
                new Apptimize.OnExperimentRunListener() {
                    public void onExperimentRun(String test, String variant, boolean first) { runs.add(test + "/" + variant + "/" + first); }
                }, Collections.<Apptimize.OnExperimentsProcessedListener>singletonList(new Apptimize.OnExperimentsProcessedListener() {
                    public void onExperimentsProcessed() { processed.add(true); }
                }), attributes, "key", "device", null, Collections.<String, Object>emptyMap(),
                Collections.<String, Object>emptyMap(), metaStore != null ? metaStore : source, metaStore != null ? metaStore : source, new FreshnessChecker() {}, new Syncer(60000), ctx, config,
                new IdentityProvider() {
                    public ExperimentOptions getIdentity() { return ExperimentOptions.DEFAULT; }
                }, true, false);
        env.attach(em);
        return em;
    }

    // One experiment (id 7) whose variant gives the variable "color" and the code block "checkout".
    private void serve(String variant, RuleEntry... rules) {
        Map<String, VariantValue> values = new HashMap<String, VariantValue>();
        values.put("color", new VariantValue("String", variant, false));
        values.put("checkout", new TestSpec("checkout", variant + "Flow", false, null, "code"));
        // Experiment id 7 named checkout; the variant name is the color value and, with Flow
        // appended, the code block's method name.
        Experiment experiment = new Experiment(7, "checkout", 70, variant, 1, 2, null, values, Arrays.asList(rules));
        // ConfigData version 3 with the server's /results URL as the only upload target, and an
        // empty id set.
        served = new ClientState(new ConfigData(3, Arrays.asList(server.url("/results")), Arrays.asList(experiment)),
                Collections.<Long>emptySet(), null, null);
    }

    private String color(ApptimizeCore core) {
        // The default red is what comes back when no variant applies.
        return core.getVariable(new ApptimizeVar<String>("color", "red", "String", null));
    }

    private void awaitRuns(int n) throws InterruptedException {
        // Polls for up to 2 s (200 times 10 ms), then requires the exact count, so extra runs fail
        // the test as well.
        for (int i = 0; i < 200 && runs.size() < n; i++) Thread.sleep(10);
        assertEquals(n, runs.size());
    }

    /**
     * Serving blue makes runTest call blueFlow on an instance of this class.
     */
    public class CheckoutTest extends ApptimizeTest {
        public void baseline() { ran.add("baseline"); }
        public void blueFlow() { ran.add("blueFlow"); }
    }

    @Test
    public void enrollsUserAndGivesVariableCodeBlockAndTestInfo() throws Exception {
        serve("blue");
        ExperimentManager em = manager();
        ApptimizeCore core = new ApptimizeCore(em, null, config, ctx, "key", null, null, null, null);

        assertEquals("blue", color(core));
        // runTest returns null here and calls blueFlow on the instance passed in.
        assertNull(core.runTest("checkout", new CheckoutTest()));
        assertEquals(Arrays.asList("blueFlow"), ran);
        // Two run reports for the same experiment and variant; only the earlier one has first set.
        awaitRuns(2);
        assertEquals(Arrays.asList("checkout/blue/true", "checkout/blue/false"), runs);
        // Processing is reported asynchronously, so this polls for the same 2 s.
        for (int i = 0; i < 200 && processed.isEmpty(); i++) Thread.sleep(10);
        assertFalse(processed.isEmpty());

        ApptimizeTestInfo info = core.getTestInfo().get("checkout");
        assertEquals("blue", info.getEnrolledVariantName());
        assertTrue(info.userHasParticipated());
        // the data keys are blank constants: the four values share one key and the test name is put last
        assertEquals(Collections.singletonMap("", "checkout"), core.getExperimentsData().get(7L));
        // participation is recorded once per enrollment and set in the participation scope
        assertEquals(2, em.getScopeValues(AttributeScope.PARTICIPATION).size());
    }

    /**
     * Counts the pending event records whose kind field equals the given kind.
     */
    private static int count(ExperimentManager em, String kind) {
        int n = 0;
        for (Object record : em.eventRecorder.getPending()) if (kind.equals(((Map) record).get("kind"))) n++;
        return n;
    }

    // As the StateSyncer and the live channel hand on new metadata: it is applied and the enrollments recorded
    @Test
    public void queuedMetadataIsAppliedAndItsEnrollmentsRecorded() throws Exception {
        serve("blue");
        ExperimentManager em = manager();
        // The baseline is taken after construction, so only enrollments caused by the updates
        // below are counted.
        int enrolled = count(em, "enrolled");
        // Metadata with priority 5 and the single key color; its JSON and target list are empty.
        BaseExperiment metadata = new BaseExperiment() {
            public int getPriority() { return 5; }
            public List<String> getKeys() { return Arrays.asList("color"); }
            public JSONObject toJson() { return new JSONObject(); }
            public List<Target> collectTargets() { return Collections.emptyList(); }
        };
        // Later loads now return green, while the state loaded at construction still gives blue.
        serve("green");
        // shown while a screen is up, it waits until the running count drops back to zero
        em.sendEvent(metadata);
        em.adjustActiveRunCount(1);
        assertEquals("blue", em.getExperimentValue("color").getValue());
        em.adjustActiveRunCount(-1);
        assertEquals("green", em.getExperimentValue("color").getValue());

        // queueTrackEvent applies the metadata asynchronously, so the value is polled until red
        // shows.
        serve("red");
        em.queueTrackEvent(metadata, "dest", null, true);
        for (int i = 0; i < 200 && !"red".equals(em.getExperimentValue("color").getValue()); i++) Thread.sleep(10);
        assertEquals("red", em.getExperimentValue("color").getValue());
        assertTrue(handed.contains(metadata));
        // Exactly one more enrolled record than the baseline, after both updates.
        assertEquals(enrolled + 1, count(em, "enrolled"));
    }

    @Test
    public void tracksEventsAndMetricsAndUploadsTheQueue() throws Exception {
        serve("blue");
        ExperimentManager em = manager();
        // Enrolls in experiment 7 so its id appears in the upload.
        em.enrollByName("color");
        em.trackEventWithType("purchase", EventType.CUSTOM, new HashMap<String, Object>());
        // The two revenue values are summed, 2.5 + 1.5 giving the 4.0 checked below; level is set
        // to 4 and clicks is incremented once.
        em.trackMetric("revenue", 2.5);
        em.trackMetric("revenue", 1.5);
        em.setMetric("level", 4);
        em.trackIncrement("clicks");
        List<String> kinds = new ArrayList<String>();
        for (Object record : em.eventRecorder.getPending()) kinds.add((String) ((Map) record).get("name"));
        assertTrue(kinds.containsAll(Arrays.asList("purchase", "revenue", "level", "clicks")));

        // the target refuses: nothing leaves the queue
        server.serve("/results", 500, "");
        em.sendPendingRequests();
        assertTrue(em.eventRecorder.hasPending());

        server.serve("/results", 200, "");
        // syncNow uploads on another thread, so the queue is polled until it is empty.
        em.syncer.syncNow();
        for (int i = 0; i < 200 && em.eventRecorder.hasPending(); i++) Thread.sleep(10);
        assertFalse(em.eventRecorder.hasPending());
        // The last request received is the successful upload.
        ReplacementServer.Received sent = server.received().get(server.received().size() - 1);
        assertEquals("POST", sent.method);
        JSONObject body = new JSONObject(sent.bodyText());
        JSONObject metrics = body.getJSONObject("metrics");
        assertEquals(4.0, metrics.getDouble("revenue"), 0);
        assertEquals(4.0, metrics.getDouble("level"), 0);
        assertEquals(1.0, metrics.getDouble("clicks"), 0);
        // The custom event is counted once under its type's prefix.
        assertEquals(1.0, metrics.getDouble(EventType.CUSTOM.getV3Prefix() + "purchase"), 0);
        assertEquals(7L, body.getJSONArray("enrolled").getLong(0));
        // The version comes from the ConfigData that serve built.
        assertEquals(3, body.getInt("version"));
    }

    @Test
    public void scopeChangeReevaluatesTargeting() throws Exception {
        // The RuleEntry constructor is reached by reflection with setAccessible so the test can
        // build a rule directly.
        Constructor<RuleEntry> c = RuleEntry.class.getDeclaredConstructor(ValueType.class, ValueSource.class,
                Operator.class, Object.class, ApptimizeConfig.class);
        c.setAccessible(true);
        // The rule: the user-scope attribute plan must equal pro.
        serve("blue", c.newInstance(ValueType.VALUE, new LookupSource(AttributeScope.USER.getPrefix() + "plan"), Operator.EQUALS, "pro", null));
        ExperimentManager em = manager();
        ApptimizeCore core = new ApptimizeCore(em, null, config, ctx, "key", null, null, null, null);
        // No plan is set yet, so the rule fails and the default variation gives red.
        assertTrue(em.getExperimentValue("color") instanceof DefaultVariation);
        assertEquals("red", color(core));

        // Setting the attribute re-evaluates targeting at once, so the next read gives blue.
        core.setAttributeInScope(AttributeScope.USER, "plan", "pro");
        assertEquals("blue", color(core));
        assertEquals("pro", core.getScopeValues(AttributeScope.USER).get("plan"));

        // refreshScope clears the user scope, so the rule fails again.
        core.refreshScope(AttributeScope.USER);
        assertTrue(core.getScopeValues(AttributeScope.USER).isEmpty());
        assertEquals("red", color(core));

        // one refresh that changes both scopes stores both
        em.refreshWithAttributes(Collections.<String, Object>singletonMap("build", "2"),
                Collections.<String, Object>singletonMap("plan", "pro"));
        // Blue again: plan=pro from the second map reached the user scope that the rule reads.
        assertEquals("blue", color(core));
    }

    @Test
    public void keepsParticipationEnrollmentsAndQueueAcrossInstances() throws Exception {
        serve("blue");
        ExperimentManager first = manager();
        first.enrollByName("color");
        first.trackIncrement("clicks");
        first.enrollId(9L);
        // flush and saveEnrolledIds persist the queue and the enrollments before shutdown.
        first.flush();
        first.saveEnrolledIds();
        first.shutdown();
        // Only the first enrollment has reported a run.
        awaitRuns(1);

        // Same context and store names, so this manager reads what the first one saved.
        ExperimentManager second = manager();
        assertTrue(second.getTestInfoMap().get("checkout").userHasParticipated());
        assertTrue(second.getCurrentState().getEnrolledIds().contains(9L));
        boolean queued = false;
        for (Object record : second.eventRecorder.getPending()) queued |= "clicks".equals(((Map) record).get("name"));
        assertTrue(queued);
        // Enrolling again reports first=false, because the participation was kept.
        second.enrollByName("color");
        awaitRuns(2);
        assertEquals("checkout/blue/false", runs.get(1));
    }

    // Metadata handed on as the StateSyncer does it becomes experiments through the store: the variant the rules choose
    @Test
    public void storeTurnsMetadataIntoTheVariantTheRulesChoose() throws Exception {
        Constructor<RuleEntry> c = RuleEntry.class.getDeclaredConstructor(ValueType.class, ValueSource.class,
                Operator.class, Object.class, ApptimizeConfig.class);
        c.setAccessible(true);
        // Segment's constructor is reached the same way; the lists other than keys and variants
        // are passed empty.
        Constructor<Segment> s = Segment.class.getDeclaredConstructor(int.class, String.class, int.class, List.class, List.class,
                TargetingSpec.class, ActionSpec.class, List.class, List.class, List.class, List.class);
        s.setAccessible(true);
        List none = Collections.emptyList();
        List<Variant> variants = new ArrayList<Variant>();
        for (String plan : new String[] {"pro", "free"}) {
            RuleEntry rule = c.newInstance(ValueType.VALUE, new LookupSource(AttributeScope.USER.getPrefix() + "plan"), Operator.EQUALS, plan, null);
            // Each variant targets one plan; its ConfigFlags number is the plan's length, 3 for
            // pro and 4 for free, matching the enrolled ids checked below.
            variants.add(new Variant(plan, Arrays.asList(rule), none, new ConfigFlags(plan.length(), new JSONObject().put("color", plan + "Blue"))));
        }
        Segment metadata = s.newInstance(4, "colors", 5, none, Arrays.asList("color"), TargetingSpec.fromJson(new JSONObject(), null),
                ActionSpec.fromJson(new JSONObject(), null), none, none, none, variants);
        // Set before manager() is called, so this store takes the place of the anonymous source.
        metaStore = new StateStore(ctx, "meta");
        ExperimentManager em = manager();
        ApptimizeCore core = new ApptimizeCore(em, null, config, ctx, "key", null, null, null, null);
        core.setAttributeInScope(AttributeScope.USER, "plan", "free");
        // No metadata has been applied yet, so the default red shows.
        assertEquals("red", color(core));

        // Applied asynchronously, hence the poll below.
        em.queueTrackEvent(metadata, "dest", null, true);
        for (int i = 0; i < 200 && !"freeBlue".equals(color(core)); i++) Thread.sleep(10);
        assertEquals("freeBlue", color(core));
        assertEquals(Collections.singleton(4L), em.getEnrolledIds());
        // The test info is looked up under free here.
        assertEquals("free", core.getTestInfo().get("free").getEnrolledVariantName());
        // a change re-evaluates the state the store now holds
        core.setAttributeInScope(AttributeScope.USER, "plan", "pro");
        // Switching to pro moves the user to the other variant: proBlue, with id 3.
        assertEquals("proBlue", color(core));
        assertEquals(Collections.singleton(3L), em.getEnrolledIds());
    }
}
