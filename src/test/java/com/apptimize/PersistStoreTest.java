/*
 * Checks that each persisted store reads back what it wrote. PreferenceStore is checked across a
 * fresh singleton, and the Database-backed stores across a second provider on the same database.
 * The tests also cover write sessions with and without commit, and RemoteConfigManager's kill
 * switch, crash marker and stale-file purge. setUp and newPreferenceStore clear PreferenceStore's
 * private static instance through reflection before calling init. Every provider opened goes into
 * opened, so tearDown can stop its storage.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PersistStoreTest {
    private Context context;
    private ApptimizeConfig config;
    /**
     * Every provider is kept here so that its storage thread can be stopped after each test.
     */
    private final List<AppInfo> opened = new java.util.ArrayList<AppInfo>();

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        Environment environment = new Environment();
        config = new ApptimizeConfig(environment, new SessionStore(), new Config(context, environment));
        Field instance = PreferenceStore.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Clearing the static field before init keeps an instance from an earlier test from
        // carrying over.
        instance.set(null, null);
        PreferenceStore.init(config);
    }

    private PreferenceStore newPreferenceStore() throws Exception {
        Field instance = PreferenceStore.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        PreferenceStore.init(config);
        return PreferenceStore.getInstance();
    }

    private AppInfo newAppInfo() {
        // Each provider gets its own single-thread pool whose idle thread times out after one
        // second.
        AppInfo appInfo = new LazyDatabaseProvider(context, DbType.MAIN,
                new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>()));
        opened.add(appInfo);
        return appInfo;
    }

    @After
    public void tearDown() {
        for (AppInfo appInfo : opened) {
            appInfo.getStorage().stop();
        }
    }

    @Test
    public void preferencesReadBackFromANewInstance() throws Exception {
        PreferenceStore prefs = PreferenceStore.getInstance();
        prefs.putBoolean(context, "flag", true);
        prefs.putLong(context, "count", 42L);
        prefs.putString(context, "name", "value");
        UserIdStore.save(context, "user-1");

        // The new instance is built after the values were written, so these reads must come from
        // what the first instance stored.
        PreferenceStore again = newPreferenceStore();
        assertTrue(again.getBoolean(context, "flag", false));
        assertEquals(42L, again.getLong(context, "count", 0L));
        assertEquals("value", again.getString(context, "name", null));
        // UserIdPrefsWriter's key is one of the blanked constants: the id stands under ""
        assertEquals("user-1", again.getString(context, "", null));

        // After clear, every read returns its supplied default, for example 7 for count.
        again.clear(context);
        assertFalse(again.getBoolean(context, "flag", false));
        assertEquals(7L, again.getLong(context, "count", 7L));
    }

    @Test
    public void lockFileThatCannotBeOpenedGivesDefaultsAndDropsWrites() {
        PreferenceStore prefs = PreferenceStore.getInstance();
        prefs.putLong(context, "count", 5L);
        // the lock file's name is a blanked constant, so the lock is the files directory itself: every
        // transaction fails with an IOException, which is logged
        prefs.open(context);
        assertEquals(9L, prefs.getLong(context, "count", 9L));
        assertTrue(prefs.getBoolean(context, "flag", true));
        prefs.putString(context, "name", "lost");
        assertNull(prefs.getString(context, "name", null));
    }

    @Test
    public void storesReadBackFromNewInstancesOnTheSameDatabase() throws Exception {
        AppInfo appInfo = newAppInfo();
        // The tracker is set up before the stores built on config.
        config.getTracker().setup(new NoOpRunnable());

        ConfigHolder holder = new ConfigHolder(appInfo, config, null, null, null);
        holder.putSet("segment", new HashSet<String>(java.util.Arrays.asList("a", "b")));
        // flush only starts the save; the loop below polls until the value appears.
        holder.flush();

        PersistedSetStore sets = new PersistedSetStore(appInfo, config);
        sets.addFromJson(new JSONObject().put("k", "v"));
        sets.flush();

        ExposureTracker exposures = new ExposureTracker(appInfo, config);
        // The first record for experiment 11 succeeds, and a second one with another value is
        // refused because 11 is already recorded.
        assertTrue(exposures.tryRecord(11L, 3L));
        assertFalse(exposures.tryRecord(11L, 4L));
        exposures.flush();

        VariableStore variables = new VariableStore(appInfo, config);
        // Variant flagA has no rules and no flags, and it is later read back as TRUE.
        variables.evaluateVariables(Collections.singletonList(new Variant("flagA", Collections.<RuleEntry>emptyList(),
                Collections.<ConfigFlags>emptyList(), null)), new FilterState(null, new HashMap<String, Object>(),
                new HashMap<String, Object>(), new HashMap<String, Boolean>(), Collections.<Map<String, Object>>emptyList(),
                new HashMap<String, java.util.Set<String>>(), null, 0));
        variables.flush();

        ExperimentStore results = new ExperimentStore(appInfo, config);
        results.replaceState(Collections.singletonMap(5L, new ExperimentEntry(5L, "exp")), null);
        // The two updates add up: 2.0 + 1.5 = 3.5, the value read back below.
        results.b("clicks", 2.0);
        results.b("clicks", 1.5);
        results.flush();

        // each store saves 2 s after its flush
        long deadline = System.currentTimeMillis() + 10000;
        // The settings keys the stores save under, in order; ExposureTracker's entry is the ""
        // key.
        for (String key : new String[]{"ConfigHolder", "PersistedSetStore", "", "VariableStore", "ExperimentStore.entries"}) {
            // A key still missing at the deadline does not stop the test here; it fails later at
            // the reads.
            while (appInfo.getStorage().getSettings().getString(key) == null && System.currentTimeMillis() < deadline) {
                Thread.sleep(100);
            }
        }

        // A second provider on the same database, so the stores built on it can only start from
        // saved values.
        AppInfo reopened = newAppInfo();
        assertEquals(new HashSet<String>(java.util.Arrays.asList("a", "b")),
                new ConfigHolder(reopened, config, null, null, null).getData().get("segment"));
        List<Map<String, Object>> entries = new PersistedSetStore(reopened, config).getEntries();
        assertEquals(1, entries.size());
        assertEquals("v", entries.get(0).get("k"));
        assertTrue(new ExposureTracker(reopened, config).isRecorded(11L));
        assertEquals(Boolean.TRUE, new VariableStore(reopened, config).getCachedValues().get("flagA"));
        ExperimentStore results2 = new ExperimentStore(reopened, config);
        assertEquals(3.5, results2.getState().getEntries().get(5L).metrics.get("clicks"), 0.0);
        // The state's version survives the reload unchanged.
        assertEquals(results.getState().getVersion(), results2.getState().getVersion());
    }

    @Test
    public void writeSessionKeepsNothingUnlessCommitted() {
        Database db = newAppInfo().getStorage();
        EventSink sink = db.getSession();
        sink.setProperty("key", "dropped");
        // Closing without commit drops the property.
        sink.close();
        assertNull(db.getSettings().getString("key"));

        sink = db.getSession();
        sink.setProperty("key", "kept");
        sink.commit();
        sink.close();
        assertEquals("kept", db.getSettings().getString("key"));
    }

    @Test
    public void corruptStoredValueIsLoggedAndTheStoreStartsEmpty() throws Exception {
        Database db = newAppInfo().getStorage();
        EventSink sink = db.getSession();
        // The store saves under its simple class name, and the value written here is not a JSON
        // array.
        sink.setProperty(PersistedSetStore.class.getSimpleName(), "{not an array");
        sink.commit();
        sink.close();
        // The unreadable value leaves the store empty instead of throwing.
        assertTrue(new PersistedSetStore(newAppInfo(), config).getEntries().isEmpty());
    }

    @Test
    public void killSwitchFromRemoteConfigPersistsAndMakesCallsNoOps() throws Exception {
        // The remote list below is matched against this deployment id.
        DeploymentID.set("device-1");
        RemoteConfigManager first = new RemoteConfigManager(context, config, true, true);
        assertTrue(first.isActive());
        // Before the kill list arrives, log returns false.
        assertFalse(first.log(ApptimizeOptions.LogLevel.INFO, "tag", "text"));

        // the list keys are blanked constants, so the lists all stand under ""
        first.applyRemoteConfig(new JSONObject().put("", new JSONArray().put("device-1")));
        assertTrue(first.log(ApptimizeOptions.LogLevel.INFO, "tag", "text"));

        // A new manager reads the saved state: it is ready but not active.
        RemoteConfigManager next = new RemoteConfigManager(context, config, true, true);
        assertTrue(next.isReady());
        assertFalse(next.isActive());
        assertTrue(next.log(ApptimizeOptions.LogLevel.ERROR, "tag", "text"));
    }

    @Test
    public void crashMarkerFailsOnItsBlankedCharsetName() throws Exception {
        DeploymentID.set("device-2");
        RemoteConfigManager first = new RemoteConfigManager(context, config, true, false);
        // the charset name is a blanked constant: writing the marker fails, and says so
        assertFalse(first.writeCache("crash"));
        // The marker is named by the deployment id in the cache directory, and it is written by
        // hand because writeCache could not write it.
        File marker = new File(context.getCacheDir(), "device-2");
        FileOutputStream out = new FileOutputStream(marker);
        out.write(1);
        out.close();

        // reading it fails the same way, so the marker is neither acted on nor deleted
        RemoteConfigManager next = new RemoteConfigManager(context, config, true, false);
        assertNull(next.readCache());
        assertTrue(next.isActive());
        assertTrue(marker.exists());
        // clearCache deletes the marker even though it could not be read.
        next.clearCache();
        assertFalse(marker.exists());
    }

    @Test
    public void staleFilesArePurged() throws Exception {
        File dir = FileUtils.getFilesDirSafe(context);
        File stale = new File(dir, "stale");
        FileOutputStream out = new FileOutputStream(stale);
        out.write("label".getBytes("UTF-8"));
        out.close();
        File sub = new File(dir, "subdir");
        assertTrue(sub.mkdir());

        // openReadOnlyStore returns the file's contents as its label and leaves the file in place.
        Timestamped kept = FileUtils.openReadOnlyStore(context, config, "stale");
        assertEquals("label", kept.getLabel());
        assertTrue(stale.exists());

        // the prefixes are blanked constants, so every file in the files directory is stale
        RemoteConfigManager.purgeStaleFiles(context, config);
        assertFalse(stale.exists());
        // Directories are kept; only plain files are removed.
        assertTrue(sub.isDirectory());
        // Once the file is purged, openStore returns null.
        assertNull(FileUtils.openStore(context, config, "stale"));
    }
}
