/*
 * Replicated store of an ordered set of string-keyed maps, persisted through a PropertyStore as a
 * JSON array. The constructor registers a JsonArrayLoader for the array property, binds one named
 * operation through ReflectiveBinder into an Uploader, and then loads saved properties. Loaded
 * data replaces the whole set through loadEntriesFrom. New maps arrive through addFromJson, and
 * only one not already present is forwarded to the Uploader with a fresh checksum. flush schedules
 * a delayed save, and sync sends the checksum of the current entries.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.zip.Adler32;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PersistedSetStore implements ReplicatedStore {
    private static final String[] stringTable;
    private static final String TAG;

    static {
        String[] table = new String[4];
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
                                key = 41;
                                break;
                            case 1:
                                key = 60;
                                break;
                            case 2:
                                key = 41;
                                break;
                            case 3:
                                key = 3;
                                break;
                            default:
                                key = 83;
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
                            stringTable = table;
                            TAG = PersistedSetStore.class.getSimpleName();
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

    /**
     * LinkedHashSet keeps insertion order, which fixes both the checksum order and the JSON array
     * order, and it drops a map equal to one already held.
     */
    private LinkedHashSet<Map<String, Object>> entries;
    private PropertyStore propertyStore;
    private ApptimizeConfig config;
    private Uploader flusher;

    public PersistedSetStore(AppInfo appInfo, ApptimizeConfig config) {
        this.entries = new LinkedHashSet();
        this.propertyStore = new PropertyStore(this, appInfo, config);
        this.config = config;
        this.propertyStore.registerProperty(PropertyStore.arrayStore, new JsonArrayLoader(this));

        try {
            this.flusher = new ReflectiveBinder(this)
                    .bind(stringTable[1], ReflectiveBinder.declaredMethod(PersistedSetStore.class, "", Map.class))
                    .build(config.getTracker());
        } catch (NoSuchMethodException e) {
            // If binding throws NoSuchMethodException, flusher stays null; the error is logged and
            // construction continues.
            Log2.errorAltTag(TAG, stringTable[2], e);
        }

        startListening();
    }

    @SuppressWarnings("unchecked")
    private synchronized void loadEntries(JSONArray data) throws JSONException {
        int mode = LoopState.mode;
        LinkedHashSet<Map<String, Object>> tmp = new LinkedHashSet();
        for (int i = 0; i < data.length(); i++) {
            Map object = JsonUtils.toMap(data.getJSONObject(i));
            // Keys are narrowed through filterMapByKeyType with String.class before the map is
            // added, the same step addEntry applies.
            tmp.add(CommonUtils.filterMapByKeyType(object, String.class));
            if (mode != 0) break;
        }
        this.entries = tmp;
    }

    @Override
    public synchronized long computeChecksum() {
        int mode = LoopState.mode;
        Adler32 digest = new Adler32();
        for (Map<String, Object> entry : entries) {
            CryptoUtils.updateChecksum(digest, CryptoUtils.hashMap(entry));
            if (mode != 0) break;
        }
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

    /**
     * Each map becomes one JSONObject in insertion order, and the array is built new on each call.
     */
    synchronized final JSONArray toJsonArray() {
        int mode = LoopState.mode;
        JSONArray data = new JSONArray();
        for (Map entry : entries) {
            JSONObject object = new JSONObject(entry);
            data.put(object);
            if (mode != 0) break;
        }
        return data;
    }

    /**
     * Converts the object to a map and adds it, and addEntry drops it if an equal map is already
     * held.
     */
    public synchronized void addFromJson(JSONObject object) {
        Map map = JsonUtils.toMap(object);
        this.addEntry(map);
    }

    private synchronized void addEntry(Map<Object, Object> entry) {
        // The set holds the filtered map, while the Uploader receives the unfiltered entry
        // together with the checksum computed after the add.
        if (entries.add(CommonUtils.filterMapByKeyType(entry, String.class))) {
            flusher.record(stringTable[3], computeChecksum(), new Object[]{entry});
        }
    }

    /**
     * Returns a new list, but the maps inside it are the same objects the store holds.
     */
    public synchronized List<Map<String, Object>> getEntries() {
        return new ArrayList<>(this.entries);
    }

    /**
     * Static route through which a caller replaces the entries from a JSON array, since
     * loadEntries itself is private.
     */
    static void loadEntriesFrom(PersistedSetStore store, JSONArray data) throws JSONException {
        store.loadEntries(data);
    }
}
