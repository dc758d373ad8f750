/*
 * Checks ConfigFetcher's request paths against a local ReplacementServer. setUp points the
 * fetcher's ConfigStore at the server's token path and gives it a ConnectivityChecker. record()
 * turns every outcome into a string in told, so one assertion can compare both the order and the
 * kind of results. The tests cover requests that end before leaving the device, the offline skip,
 * DeviceInfo's key check, the reported-ids payload, and a segment's key-list fetch through
 * ConfigHolder's sink.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.apptimize.stubs.ReplacementServer;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NetFetchTest {
    private Context ctx;
    private ReplacementServer server;
    private ConfigFetcher fetcher;
    private ApptimizeConfig config;
    private final List<String> told = new ArrayList<String>();

    /**
     * Generic so that one recorder serves both JSONObject and Set<String> requests; success
     * records the result's string form.
     */
    private <T> ResponseCallback<T> record() {
        return new ResponseCallback<T>() {
            public void onSuccess(T result, HttpURLConnection connection) { told.add("success " + result); }
            public void onNotModified() { told.add("not modified"); }
            public void onFailure() { told.add("failure"); }
            public void onSkip() { told.add("skip"); }
        };
    }

    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        Environment env = new Environment();
        config = new ApptimizeConfig(env, new SessionStore(), new Config(ctx, env));
        server = ReplacementServer.start();
        fetcher = new ConfigFetcher(new ConfigStore(server.url(ReplacementServer.TOKEN_PATH)), new Random(), "1.0", "app-key", config,
                new ConnectivityChecker(ctx));
    }

    @After
    public void tearDown() {
        server.close();
    }

    // Every request sets its HTTP method from a blank constant: the JDK refuses "" before anything is sent,
    // so each kind of request ends in the failure branch and the server receives nothing.
    @Test
    public void blankMethodStopsEveryRequestBeforeItLeaves() {
        server.serve("/config", 200, "{\"a\":1}");
        server.serve("/keys", 200, "{\"k\":1}");
        // fetchEvents targets the same "/config" URL, and only its callback outcome matters here.
        fetcher.fetchConfig("auth", server.url("/config"), this.<JSONObject>record());
        fetcher.fetchEvents("auth", server.url("/config"), this.<JSONObject>record());
        fetcher.fetchKeys(server.url("/keys"), this.<Set<String>>record());
        // requestSync returns null instead of calling a callback, so told holds three entries for
        // four requests.
        assertNull(fetcher.requestSync("auth", server.url("/config")));
        assertEquals("[failure, failure, failure]", told.toString());
        assertTrue(server.received().isEmpty());
        // A failed request leaves nothing cached in the store under that URL.
        assertNull(fetcher.store.get(server.url("/config")));
    }

    @Test
    public void noNetworkSkipsTheRequest() {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the ConnectivityChecker reports offline and the fetch calls
        // onSkip without sending a request.
        shadowOf(cm).setActiveNetworkInfo(null);
        fetcher.fetchConfig("auth", server.url("/config"), this.<JSONObject>record());
        assertEquals("[skip]", told.toString());
        assertTrue(server.received().isEmpty());
    }

    @Test
    public void keyCheckRefusesTheToken() {
        // verifyConfig reads and writes preferences, so the store must be initialised before it
        // runs.
        PreferenceStore.init(config);
        StringHolder key = new StringHolder();
        // A 16-character key; its first 12 characters, "0123456789ab", are what the token must end
        // with.
        StringHolder.setValue(key, "0123456789abcdef");
        // a key whose first 12 characters do not end the expected one is refused before any request
        assertFalse(DeviceInfo.verifyConfig(ctx, "other", key, fetcher, config));
        // the check runs on the pool and its answer is there when verifyConfig's f.get() returns: refused
        assertFalse(DeviceInfo.verifyConfig(ctx, "xx0123456789ab", key, fetcher, config));
        // Neither check above reaches the server.
        assertTrue(server.received().isEmpty());
        // the device id it stored and the "verified" flag share the blank preference key: a later check
        // reads the id as a boolean
        try {
            // The same call on the same preferences now throws ClassCastException, which shows the
            // earlier call stored a value there.
            DeviceInfo.verifyConfig(ctx, "xx0123456789ab", key, fetcher, config);
            fail();
        } catch (ClassCastException expected) {
        }
    }

    // Runs with an unknown end (-1) are left out; the ids and the runs both go under the blank key, so the runs,
    // written last, are what the body holds when any is left.
    @Test
    public void reportedIdsBodyDropsOpenRuns() throws Exception {
        // An end of -1 marks this run as open.
        ExperimentFilter open = new ExperimentFilter(-1, 9);
        // With ids {7} and runs [1,5] plus the open one, the body is {"":[[1,5]]}: the kept run
        // overwrites the ids under the shared key.
        assertEquals("{\"\":[[1,5]]}", ReportedIdsPayload.create().setIds(Collections.singleton(7L))
                .setFilters(Arrays.asList(new ExperimentFilter(1, 5), open)).build().toJson().toString());
        // With only the open run, no run is left to write, so the ids [7] remain in the body.
        assertEquals("{\"\":[7]}", ReportedIdsPayload.create().setIds(Collections.singleton(7L))
                .setFilters(Collections.singletonList(open)).build().toJson().toString());
    }

    // The holder's sink resolves a segment's key-list URLs to fetch: the blank placeholder pattern has no group 1
    @Test
    public void keyListFetchStopsAtBlankPattern() throws Exception {
        // Reuses the shared ThreadPool executor, cast to ThreadPoolExecutor, for both the database
        // and the holder.
        var pool = (java.util.concurrent.ThreadPoolExecutor) ThreadPool.executor;
        LazyDatabaseProvider db = new LazyDatabaseProvider(ctx, DbType.MAIN, pool);
        ConfigHolder holder = new ConfigHolder(db, config, fetcher, null, pool);
        StateStore st = new StateStore(ctx, "s");
        // The identity lambda returns options whose map sends "feed" to the server's "/keys" URL,
        // which is the URL the sink would fetch.
        holder.evaluator = new ExperimentManager(st, new EventRecorder(ctx, "e", null), Collections::emptyList, new MetricStore(),
                new AttributeBag(), new VariableStore(db, config), new HookRegistry(), new ParticipationStore(ctx, "p"), null, null,
                null, "k", "d", null, Collections.emptyMap(), Collections.emptyMap(), st, st, new FreshnessChecker() {}, new Syncer(60000),
                ctx, config, () -> new ExperimentOptions(null, null, null, null, null, null, null, null,
                Collections.singletonMap("feed", server.url("/keys"))), true, false);
        // Both constructors are taken by declaration order, so the arguments below must follow
        // that order.
        var rule = RuleEntry.class.getDeclaredConstructors()[0];
        var make = Segment.class.getDeclaredConstructors()[0];
        rule.setAccessible(true);
        make.setAccessible(true);
        List<?> none = Collections.emptyList();
        // A version-4 segment with one Condition holding the feed rule, so the sink has exactly
        // one key list to resolve.
        Segment segment = (Segment) make.newInstance(4, "s", 1, none, none, TargetingSpec.fromJson(new JSONObject(), null),
                ActionSpec.fromJson(new JSONObject(), null), none, none, Arrays.asList(new Condition(Arrays.asList((RuleEntry)
                rule.newInstance(ValueType.SET, new KeySource("feed"), Operator.INTERSECTS, null, null)), null, null)), none);
        // Matcher.group(1) on a pattern without a capturing group throws IndexOutOfBoundsException
        // with "No group 1"; it surfaces from the sink before any request is sent.
        assertEquals("No group 1", assertThrows(IndexOutOfBoundsException.class,
                () -> holder.getSink().execute(segment, new NoOpRunnable())).getMessage());
        assertTrue(server.received().isEmpty());
    }
}
