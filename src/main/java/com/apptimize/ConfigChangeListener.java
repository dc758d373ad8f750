/*
 * Converts ExperimentStore's results state into a JSON object of entries plus version, stored
 * under the store's tag followed by ".entries", and rebuilds the state from such an object.
 * getValue reads the current state; apply replaces it.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps ExperimentStore's results entries and their version.
 */
class ConfigChangeListener extends PropertyHandler<JSONObject> {
    static final String ENTRIES = "entries", VERSION = "version";
    final ExperimentStore store;
    final ApptimizeConfig context;

    ConfigChangeListener(ExperimentStore store, ApptimizeConfig context) {
        this.store = store;
        this.context = context;
    }

    @Override
    String getKey() {
        return ExperimentStore.TAG + '.' + ENTRIES;
    }

    @Override
    Object getValue() throws JSONException {
        PreviousResults state = store.getState();
        JSONArray entries = new JSONArray();
        for (ExperimentEntry entry : state.getEntries().values()) {
            entries.put(entry.toJson());
        }
        return new JSONObject().put(ENTRIES, entries).put(VERSION, state.getVersion());
    }

    @Override
    void apply(JSONObject value) throws JSONException {
        // Null leaves the current state untouched.
        if (value == null) {
            return;
        }
        JSONArray array = value.getJSONArray(ENTRIES);
        Map<Long, ExperimentEntry> entries = new HashMap<Long, ExperimentEntry>();
        for (int i = 0; i < array.length(); i++) {
            ExperimentEntry entry = ExperimentEntry.fromJson(array.getJSONObject(i));
            // Entries are keyed by experiment id, so a repeated id keeps the last entry.
            entries.put(entry.info.getId(), entry);
        }
        synchronized (store) {
            // Swaps in a new PreviousResults under the store's lock. Paused experiments are
            // carried over from the current state, not read from value.
            store.state = new PreviousResults(entries, store.state.getPausedExperiments(), value.getLong(VERSION));
        }
    }
}
