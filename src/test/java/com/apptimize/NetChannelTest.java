/*
 * Drives EventUploader against a local ReplacementServer. setUp builds an ExperimentManager with
 * empty sources, points the uploader at the server's "/live" path and installs a handler that
 * records which callback ran. Each test sets the server's answer for "/live", lifts the uploader's
 * suspension, causes sends, then polls the list of requests the server received. tearDown stops
 * the uploader before closing the server.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.apptimize.stubs.ReplacementServer;

import java.util.ArrayList;
import java.util.Collections;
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

@RunWith(RobolectricTestRunner.class)
public class NetChannelTest {
    private ReplacementServer server;
    private ExperimentManager em;
    private EventUploader uploader;
    /**
     * The handler adds to this list on the uploader's thread while assertions read it on the test
     * thread, so a copy-on-write list is used.
     */
    private final List<String> handled = new CopyOnWriteArrayList<String>();

    @Before
    public void setUp() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        Environment env = new Environment();
        ApptimizeConfig config = new ApptimizeConfig(env, new SessionStore(), new Config(ctx, env));
        server = ReplacementServer.start();
        // A single-thread pool backs the VariableStore's database, so its queued work runs in
        // submission order.
        VariableStore flags = new VariableStore(new LazyDatabaseProvider(ctx, DbType.MAIN,
                new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>())), config);
        // Returns null state for any metadata; this one instance fills both state-source arguments
        // below.
        StateSource none = new StateSource() {
            public ClientState load(BaseExperiment metadata) { return null; }
        };
        UserAttributeSource attributes = new UserAttributeSource() {
            public Map<String, Object> getAttributes() { return Collections.emptyMap(); }
            public boolean hasKey(String key) { return false; }
            public Object getValue(String key) { return null; }
        };
        // Long positional constructor: the nulls and empty maps are inputs these tests never
        // touch, and the trailing true, false are passed through as they stand.
        em = new ExperimentManager(new StateStore(ctx, "state"), new EventRecorder(ctx, "events", null),
                new HistoryProvider() {
                    public List<Map<String, Object>> getHistory() { return Collections.emptyList(); }
                }, new MetricStore(), new AttributeBag(), flags, new HookRegistry(), new ParticipationStore(ctx, "p"),
                null, null, attributes, "key", "device", null, Collections.<String, Object>emptyMap(),
                Collections.<String, Object>emptyMap(), none, none, new FreshnessChecker() {}, new Syncer(60000), ctx,
                config, new IdentityProvider() {
                    public ExperimentOptions getIdentity() { return ExperimentOptions.DEFAULT; }
                }, true, false);
        // the environment address (ApptimizeCore.getEnvironment of the properties) is the channel's target
        uploader = new EventUploader(server.url("/live"), "1.0", "device", "app-key", DefaultFactory.create(), em,
                new FeatureSet(), config, false);
        uploader.setHandler(new ResultCallback() {
            public void onConfig(JSONObject body) { handled.add("config"); }
            public void onFeatures(JSONObject json) { handled.add("features"); }
            public void onRegistration(JSONObject body) { handled.add("registration"); }
            public void onEvents(JSONObject body) { handled.add("events"); }
            public void onSettings(JSONObject body) { handled.add("settings"); }
            public void onDeviceInfo(JSONObject body) { handled.add("device"); }
            public void onFailure() { handled.add("failure"); }
        });
    }

    @After
    public void tearDown() {
        // The uploader is stopped first so that its thread is not left sending to a closed port.
        uploader.stop();
        server.close();
    }

    /**
     * Polls up to 500 times at 10 ms, about five seconds, then asserts the exact count, so an
     * extra request fails the test just as a missing one does.
     */
    private void awaitRequests(int count) throws InterruptedException {
        for (int i = 0; i < 500 && server.received().size() < count; i++) {
            Thread.sleep(10);
        }
        assertEquals(count, server.received().size());
    }

    // An event the manager tracks goes out over the channel; every line of the 200 answer is a message whose
    // blank "type" key reads "", which equals the first blank constant: each takes that branch (flush, then the
    // handler's onFailure). The server's "ready" message is never told apart, so a user id stays queued.
    @Test
    public void trackedEventGoesOutAndEachAnswerTakesTheBlankTypeBranch() throws Exception {
        // Two newline-separated messages are served, and the handler reports one failure per line.
        server.serve("/live", 200, "{\"type\":\"ready\"}\n{}\n");
        // Nothing is sent until the suspension is lifted here.
        uploader.setSuspended(false);
        em.trackEventWithType("clicked", EventType.CUSTOM, Collections.<String, Object>singletonMap("size", "large"));
        awaitRequests(1);
        ReplacementServer.Received sent = server.received().get(0);
        assertEquals("POST", sent.method);
        assertEquals("app-key", sent.headers.get("Authorization").get(0));
        // The event's properties sit under "" two levels deep, so only the map {"size":"large"}
        // can be told apart in the body.
        assertEquals("{\"\":{\"\":{\"size\":\"large\"}}}", sent.bodyText().trim());
        assertEquals("[failure, failure]", handled.toString());
        uploader.sendUserId("user-1");
        // The count is still 1 right after sendUserId, so the id is held and not sent.
        assertEquals(1, server.received().size());
    }

    @Test
    public void keysAndVariablesGoOut() throws Exception {
        // A 304 with an empty body.
        server.serve("/live", 304, "");
        ApptimizeVar.createString("color", "red");
        em.setAttribute("plan", "gold");
        uploader.setSuspended(false);
        uploader.sendVariables();
        uploader.sendKeys();
        awaitRequests(2);
        // The variables request goes out first, and its body names the variable's type String.
        assertTrue(server.received().get(0).bodyText().contains("String"));
        // The keys request body is an object whose "" key holds an array.
        assertTrue(server.received().get(1).bodyText().startsWith("{\"\":["));
        // a 304 brings no messages and keeps the channel open
        assertTrue(handled.isEmpty());
        assertEquals(2, server.received().size());
    }

    // A failed answer drops the channel; what is sent meanwhile waits, and StateCheckTask reconnects and sends it.
    @Test
    public void failedAnswerResetsAndTheCheckReconnects() throws Exception {
        // Both of the first two sends reach the server even though each one is answered with 500.
        server.serve("/live", 500, "");
        uploader.setSuspended(false);
        uploader.send(new JSONObject().put("n", 1));
        uploader.send(new JSONObject().put("n", 2));
        awaitRequests(2);
        // The answer is switched to 200 before the third send, and the third request's body
        // carries n=3.
        server.serve("/live", 200, "");
        uploader.send(new JSONObject().put("n", 3));
        awaitRequests(3);
        assertTrue(server.received().get(2).bodyText().contains("3"));
        // Neither a 500 nor an empty 200 body produces any handler callback.
        assertTrue(handled.isEmpty());
    }

    // Through setup every message takes the blank-type branch, so the handler setup installs (LiveMessageHandler) runs onFailure: the
    // StateSyncer counts the lost connection, and the second one drops a store other than the initial one.
    @Test
    public void channelMessagesReachTheSetupHandlerAndRevertTheSyncerStore() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        Environment env = new Environment();
        ApptimizeConfig cfg = new ApptimizeConfig(env, new SessionStore(), new Config(ctx, env));
        // The tracker is set up with a no-op runnable before the syncer and its stores are built
        // on cfg.
        cfg.getTracker().setup(new NoOpRunnable());
        LazyDatabaseProvider db = new LazyDatabaseProvider(ctx, DbType.SECONDARY,
                new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>()));
        StateSyncer syncer = new StateSyncer(new SnapshotStore(db, cfg, false), db, db, new ArrayList<Dispatcher>(), em,
                new Scheduler(), new VariableStore(db, cfg), "key", "device", "app", cfg, new ConfigAccessor(null));
        // A second SnapshotStore replaces currentStore so that hasCustomStore starts out true; the
        // test then waits for it to become false.
        syncer.currentStore = new SnapshotStore(db, cfg, true);
        uploader.setHandler(new LiveMessageHandler(ctx, uploader, null, syncer));
        // Two message lines in the answer mean onFailure runs twice.
        server.serve("/live", 200, "{\"type\":\"config\"}\n{}\n");
        uploader.setSuspended(false);
        uploader.send(new JSONObject());
        awaitRequests(1);
        // Uses the same five-second polling budget as awaitRequests, here waiting for the store to
        // revert.
        for (int i = 0; i < 500 && syncer.hasCustomStore(); i++) {
            Thread.sleep(10);
        }
        assertFalse(syncer.hasCustomStore());
        // Stops the database's storage so its thread does not outlive the test.
        db.getStorage().stop();
    }
}
