/*
 * Replicated store of long key-value records with timestamps, held in a ValueStore and persisted
 * through a PropertyStore. The constructor registers a JsonResponseLoader for the object property,
 * binds two named operations through ReflectiveBinder into an Uploader, and then loads saved
 * properties. Each successful change through recordValues or tryRecordAt goes to the Uploader with
 * the operation's name, a fresh checksum and its arguments. flush schedules a delayed save and
 * sync sends the current checksum. Most methods are synchronized on the instance, so the store and
 * its checksum are read together.
 */
package com.apptimize;

import java.util.Map;
import java.util.Set;
import java.util.zip.Adler32;

public class ExposureTracker implements ReplicatedStore {
    private static final String[] stringTable;
    static final String TAG;

    static {
        String[] table = new String[5];
        String[] target = table;
        int index = 0;
        String encoded = "";
        int state = -1;
        outer:
        while (true) {
            int current = state;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos = 0;
            int limit = length;
            char[] buffer = chars;
            int ready;
            if (length == 1) {
                ready = 0;
            } else {
                ready = 1;
            }
            while (true) {
                if (ready == 0) {
                    char[] work = buffer;
                    int at = pos;
                    while (true) {
                        char ch = work[at];
                        int key;
                        switch (pos % 5) {
                            case 0:
                                key = 84;
                                break;
                            case 1:
                                key = 123;
                                break;
                            case 2:
                                key = 105;
                                break;
                            case 3:
                                key = 25;
                                break;
                            default:
                                key = 82;
                                break;
                        }
                        work[at] = (char) (ch ^ key);
                        pos++;
                        if (limit != 0) {
                            break;
                        }
                        work = buffer;
                        at = limit;
                    }
                    ready = 1;
                    continue;
                }
                if (limit <= pos) {
                    String decoded = new String(buffer).intern();
                    switch (current) {
                        case 0:
                            target[index] = decoded;
                            target = table;
                            index = 2;
                            encoded = "";
                            state = 1;
                            continue outer;
                        case 1:
                            target[index] = decoded;
                            target = table;
                            index = 3;
                            encoded = "";
                            state = 2;
                            continue outer;
                        case 2:
                            target[index] = decoded;
                            target = table;
                            index = 4;
                            encoded = "";
                            state = 3;
                            continue outer;
                        case 3:
                            target[index] = decoded;
                            stringTable = table;
                            TAG = ExposureTracker.class.getSimpleName();
                            break outer;
                        default:
                            target[index] = decoded;
                            target = table;
                            index = 1;
                            encoded = "";
                            state = 0;
                            continue outer;
                    }
                }
                ready = 0;
            }
        }
    }

    private ApptimizeConfig config;
    /**
     * Holds both the per-key values and the fixed values, and computeChecksum covers both maps.
     */
    ValueStore store = new ValueStore();
    private PropertyStore propertyStore;
    /**
     * Stays null if binding throws NoSuchMethodException, which is logged rather than rethrown.
     */
    private Uploader flusher;

    public ExposureTracker(AppInfo appInfo, ApptimizeConfig config) {
        this.config = config;
        this.propertyStore = new PropertyStore(this, appInfo, config);
        this.propertyStore.registerProperty(PropertyStore.objectStore, new JsonResponseLoader(this));

        try {
            this.flusher = new ReflectiveBinder(this)
                    .bind(stringTable[0], ReflectiveBinder.declaredMethod(ExposureTracker.class, "", Set.class, long.class))
                    .bind(stringTable[1], ReflectiveBinder.declaredMethod(ExposureTracker.class, "", long.class, long.class, long.class))
                    .build(config.getTracker());
        } catch (NoSuchMethodException e) {
            Log2.error(TAG, stringTable[2], e);
        }

        // Runs after the loader registration and the binding, so both exist by the time saved
        // properties are loaded.
        startListening();
    }

    @Override
    public synchronized long computeChecksum() {
        // Adler32 over the hash of the per-key map and then of the fixed-value map; Adler32
        // depends on input order, so swapping the two updates would give a different checksum for
        // the same data.
        Adler32 digest = new Adler32();
        CryptoUtils.updateChecksum(digest, CryptoUtils.hashMap(store.getValuesByKey()));
        CryptoUtils.updateChecksum(digest, CryptoUtils.hashMap(store.getFixedValues()));
        return digest.getValue();
    }

    @Override
    public void flush() {
        config.getTracker().ensureReady();
        propertyStore.scheduleDelayedSave();
    }

    @Override
    public void sync() {
        config.getTracker().ensureReady();
        flusher.sync(computeChecksum());
    }

    @Override
    public synchronized void startListening() {
        propertyStore.loadProperties();
    }

    protected synchronized void recordResult(IdSetHolder result) {
        // A null result is passed on as a null key set, stamped with the current time.
        recordValues(result == null ? null : result.getIds(), System.currentTimeMillis());
    }

    private synchronized void recordValues(Set<Long> keys, long timestamp) {
        // The Uploader hears of the update only when updateValues returns true, and the checksum
        // it gets is taken after the change.
        if (store.updateValues(keys, timestamp)) {
            flusher.record(stringTable[4], computeChecksum(), new Object[]{keys, timestamp});
        }
    }

    /**
     * Stamps the record with the current wall-clock time and leaves the work to tryRecordAt.
     */
    protected synchronized boolean tryRecord(long key, long value) {
        return tryRecordAt(key, value, System.currentTimeMillis());
    }

    private synchronized boolean tryRecordAt(long key, long value, long timestamp) {
        // When putIfAbsent returns false nothing is forwarded and false is returned; otherwise the
        // key, value and timestamp go to the Uploader under stringTable[3] with the new checksum.
        boolean success = store.putIfAbsent(key, value, timestamp);
        if (success) {
            flusher.record(stringTable[3], computeChecksum(), new Object[]{key, value, timestamp});
        }
        return success;
    }

    /**
     * Consults only the fixed values, not the per-key map that getRecords returns.
     */
    protected synchronized boolean isRecorded(long key) {
        return store.hasFixedValue(key);
    }

    protected synchronized Map<Long, Long> getRecords() {
        return store.getValuesByKey();
    }
}
