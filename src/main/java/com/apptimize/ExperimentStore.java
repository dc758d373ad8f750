/*
 * Holds the experiment results state (entries, paused experiments and a version number) and keeps
 * it in step with a property store and two recorders built through ReflectiveBinder. The
 * constructor registers three listeners on the property store, binds named operations to methods
 * of this class, and then loads stored properties. Removing an entry, recording a metric and
 * updating a metric each run under the instance lock, raise the state version by one and pass the
 * uploader a checksum of the state's JSON. applyState accepts only results with a newer version.
 * After stop, applyState and the entry and metric methods return without effect.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;

public class ExperimentStore implements ReplicatedStore, ResultsListener {

    static final String TAG = ExperimentStore.class.getSimpleName();

    /**
     * Set only by stop; applyState and the entry and metric methods check it first and return
     * early when it is true.
     */
    private volatile boolean stopped = false;
    private final PropertyStore propertyStore;
    /**
     * Reassigned with a new PreviousResults each time the version changes, rather than having its
     * version edited in place.
     */
    PreviousResults state = new PreviousResults();
    /**
     * Highest version applyState has accepted; starting at -1 means the first results with version
     * 0 or above are taken.
     */
    long lastVersion = -1;
    private ApptimizeConfig sdkContext;

    /**
     * Built in the constructor from bindings to the long method and the two String-and-double
     * methods; sync and record calls for those operations go through it.
     */
    private Uploader uploader;
    /**
     * Built from a single binding to the Map method; a(Map) uses it while the tracker has not
     * started.
     */
    private Uploader storage;

    private static final String[] STRINGS;

    // Strings are stored XOR-encoded and decoded once at class load.
    static {
        final String[] encoded = {
                "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", ""
        };
        final String[] array = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            array[n] = decode(encoded[n]);
        }
        STRINGS = array;
    }

    /**
     * Character n is XORed with one of five keys chosen by n % 5, so positions 0 and 5 share the
     * first key and positions 1 and 6 share the second; the result is interned so equal strings
     * share one instance.
     */
    private static String decode(String value) {
        char[] chars = value.toCharArray();
        for (int n = 0; n < chars.length; n++) {
            int key;
            switch (n % 5) {
                case 0:
                    key = 62;
                    break;
                case 1:
                    key = 22;
                    break;
                case 2:
                    key = 122;
                    break;
                case 3:
                    key = 25;
                    break;
                default:
                    key = 88;
                    break;
            }
            chars[n] = (char) (chars[n] ^ key);
        }
        return new String(chars).intern();
    }

    public ExperimentStore(final AppInfo appInfo, final ApptimizeConfig sdkContext) {
        this.sdkContext = sdkContext;
        propertyStore = new PropertyStore(this, appInfo, sdkContext);
        propertyStore.registerProperty(PropertyStore.objectStore,
                new ConfigChangeListener(this, sdkContext));
        propertyStore.registerProperty(PropertyStore.longStore,
                new LastVersionListener(this));
        propertyStore.registerProperty(PropertyStore.objectStore,
                new StateChangeListener(this, sdkContext));

        // Each bind pairs a name from STRINGS with a declared method of this class, matched by
        // parameter types. A NoSuchMethodException is logged, and construction continues to
        // startListening.
        try {
            this.uploader = new ReflectiveBinder(this)
                    .bind(STRINGS[12], ReflectiveBinder.declaredMethod(ExperimentStore.class, "", long.class))
                    .bind(STRINGS[15], ReflectiveBinder.declaredMethod(ExperimentStore.class, "", String.class, double.class))
                    .bind(STRINGS[13], ReflectiveBinder.declaredMethod(ExperimentStore.class, "", String.class, double.class))
                    .build(sdkContext.getTracker());
            this.storage = new ReflectiveBinder(this)
                    .bind(STRINGS[14], ReflectiveBinder.declaredMethod(ExperimentStore.class, "", Map.class))
                    .build(sdkContext.getTracker());
        } catch (NoSuchMethodException nsme) {
            Log2.errorAltTag(TAG, STRINGS[16], nsme);
        }

        // Runs after registration and binding, so the listeners and recorders already exist when
        // properties are loaded.
        startListening();
    }

    /**
     * So-called "Public" API
     */

    @Override
    public long computeChecksum() {
		// Hashes the state's JSON after converting it to a map; a JSON failure is logged, recorded
		// as JSON_ERROR and gives a checksum of 0.
		try {
			return CryptoUtils.hashMap(JsonUtils.toMap(state.toJson()));
		} catch (JSONException e) {
			Log2.error(TAG, STRINGS[17], e);
			sdkContext.getEnvironment().recordException(EventType.JSON_ERROR, e);
		}

		return 0;
	}

    @Override
    public void startListening() {
        propertyStore.loadProperties();
    }

    @Override
    public void flush() {
        // Calls ensureReady on the tracker before scheduling a delayed save; sync does the same
        // before handing the uploader the current checksum.
        sdkContext.getTracker().ensureReady();
        propertyStore.scheduleDelayedSave();
    }

    @Override
    public void sync() {
        sdkContext.getTracker().ensureReady();
        uploader.sync(computeChecksum());
    }

    /**
     * Taking the lock means a mutating call already in progress finishes before the flag is set
     * and the property store is disabled.
     */
    public synchronized void stop() {
        stopped = true;
        propertyStore.disable();
    }

    /**
     * So-called "Private" API
     */

    synchronized protected PreviousResults getState() {
        return state;
    }

    synchronized protected long getLastVersion() {
        return lastVersion;
    }

    /**
     * Only a strictly higher version is accepted. With lastVersion 5, version 4 is logged as an
     * error and ignored, 5 is logged as a warning and ignored, and 6 becomes the new lastVersion.
     * A negative version throws IllegalStateException.
     */
    synchronized protected void applyState(PreviousResults results) {
        if (stopped) {
            return;
        }
        sdkContext.getTracker().ensureReady();
        if (results.getVersion() < 0L) {
            throw new IllegalStateException(STRINGS[7]);
        }
        if (results.getVersion() < lastVersion) {
            Log2.errorLocal(TAG, STRINGS[9]);
            return;
        } else if (results.getVersion() == lastVersion) {
            Log2.warning(TAG, STRINGS[8]);
            return;
        }
        lastVersion = results.getVersion();

        // Drop paused experiments that are present in the new results.
        Set<Long> activeActivations = new HashSet<Long>();
        for (final ExperimentEntry entry : results.getPausedExperiments()) {
            activeActivations.add(entry.info.getId());
        }
        // Keeps the current paused experiments whose ids are not paused in the new results, and
        // pruning notes whether any were dropped. Example: current paused ids 1, 2, 3 and new
        // paused id 2 give a pruned list of 1, 3 with pruning true.
        boolean pruning = false;
        List<ExperimentEntry> prunedActivations = new ArrayList<ExperimentEntry>();
        for (final ExperimentEntry entry : state.getPausedExperiments()) {
            if (activeActivations.contains(entry.info.getId())) {
                pruning = true;
                continue;
            }
            prunedActivations.add(entry);
        }
        if (pruning) {
            // When the state's version differs from the results' version, the pruned list replaces
            // the paused experiments and the version goes up by one, e.g. 7 to 8. When the
            // versions match, the state is rebuilt only if the lists differ, and the version is
            // left unchanged if the pruned list is empty.
            if (state.getVersion() != results.getVersion()) {
                // state needs update.
                state = new PreviousResults(state.getEntries(), prunedActivations, state.getVersion() + 1);
            } else if (!prunedActivations.equals(state.getPausedExperiments())) {
                state = new PreviousResults(state.getEntries(), prunedActivations, state.getVersion() + (prunedActivations.isEmpty() ? 0 : 1));
            }
        }
        // The uploader is synced with the checksum whether or not anything was pruned.
        uploader.sync(computeChecksum());

    }

    // Looked up reflectively by name.
    synchronized protected void a(long id) {
        // Marks the entry with this id as removed, raises the version and records the operation
        // with the id. An id with no entry returns after the debug assertion without changing
        // anything.
        DebugLog.trace(STRINGS[6], id);

        if (stopped) {
            return;
        }
        ExperimentEntry entry = state.getEntries().get(id);

        DebugLog.assertNotNull(STRINGS[5], entry);
        if (entry == null) {
            return;
        }
        entry.markRemoved();
        incrementVersion();

        uploader.record(STRINGS[4], computeChecksum(), new Object[]{id});
    }

    // Looked up reflectively by name.
    synchronized protected void b(String name, double value) {
        if (stopped) {
            return;
        }
        // Records the metric on every entry, then raises the version once for the whole call
        // rather than once per entry.
        for (final ExperimentEntry entry : state.getEntries().values()) {
            Log2.verboseAltTag(TAG, STRINGS[2] + entry.info.getName() + STRINGS[1]);
            entry.metrics.record(name, value);
        }
        incrementVersion();

        uploader.record(STRINGS[3], computeChecksum(), new Object[]{name, value});
    }

    // Looked up reflectively by name.
    synchronized protected void a(String name, double value) {
        if (stopped) {
            return;
        }
        // Same sequence as b, except that each entry's metrics are updated instead of recorded.
        for (final ExperimentEntry entry : state.getEntries().values()) {
            Log2.verboseAltTag(TAG, STRINGS[18] + entry.info.getName() + STRINGS[20]);
            entry.metrics.update(name, value);
        }
        incrementVersion();

        uploader.record(STRINGS[19], computeChecksum(), new Object[]{name, value});
    }

    /**
     * Keeps the same entries and paused list and adds one to the version, e.g. 3 becomes 4.
     */
    synchronized private void incrementVersion() {
        state = new PreviousResults(state.getEntries(), state.getPausedExperiments(), state.getVersion() + 1);
    }

    // The syncer's processed results: their entries and paused experiments become the state
    @Override
    public void onResult(boolean success, PreviousResults results) {
        // The success flag is not consulted.
        replaceState(results.getEntries(), results.getPausedExperiments());
    }

    // A reload that left the results as they were
    @Override
    public void onComplete() {
    }

    synchronized protected void replaceState(Map<Long, ExperimentEntry> entries,
                                             List<ExperimentEntry>  pausedExperiments) {
        // A null argument falls back to the current entries or paused list, so a caller can
        // replace one part and keep the other.
        if (entries == null) {
            entries = state.getEntries();
        }
        if (pausedExperiments == null) {
            pausedExperiments = state.getPausedExperiments();
        }
        // Before the tracker starts, the results are serialised with version -1 and passed to
        // a(Map), which still sees the tracker as not started and records them through storage.
        final boolean firstTime = !sdkContext.getTracker().isStarted();

        // If we haven't finished starting up yet, load the state with version -1.
        if (firstTime) {
            try {
                a(JsonUtils.toMap(new PreviousResults(entries, pausedExperiments, -1).toJson()));
            } catch (JSONException e) {
                Log2.warning(TAG, STRINGS[0]);
                sdkContext.getEnvironment().recordException(EventType.JSON_ERROR, e);
            }
        } else {
            long newVersion = state.getVersion() + 1; // force saving though state may be the same
            state = new PreviousResults(entries, pausedExperiments, newVersion);
            if (sdkContext.getTracker().isStarted()) {
                propertyStore.scheduleDelayedSave();
            }
        }

    }

    // Looked up reflectively by name.
    private synchronized void a(Map<Object, Object> data) {
        // After start, the map is parsed back into PreviousResults and passed to replaceState. A
        // parse failure is logged and recorded as JSON_ERROR and leaves the state unchanged.
        // Before start, the map is recorded through storage together with the current checksum.
        if (sdkContext.getTracker().isStarted()) {
            try {
                final PreviousResults results = PreviousResults.fromJson(JsonUtils.toJson(data), sdkContext);
                replaceState(results.getEntries(), results.getPausedExperiments());
                return;
            } catch (JSONException e) {
                Log2.warning(TAG, STRINGS[10]);
                sdkContext.getEnvironment().recordException(EventType.JSON_ERROR, e);
                return;
            }
        }
        storage.record(STRINGS[11], computeChecksum(), data);
    }

}
