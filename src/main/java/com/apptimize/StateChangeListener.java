/*
 * Saves and restores an ExperimentStore's paused experiments as a JSON property. getValue writes
 * them under paused, and apply reads them back and swaps the store's state.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps ExperimentStore's paused experiments.
 */
class StateChangeListener extends PropertyHandler<JSONObject> {
    static final String PAUSED = "paused";
    final ExperimentStore store;
    final ApptimizeConfig context;

    StateChangeListener(ExperimentStore store, ApptimizeConfig context) {
        this.store = store;
        this.context = context;
    }

    @Override
    String getKey() {
        // The key is ExperimentStore's TAG, a dot, and then paused.
        return ExperimentStore.TAG + '.' + PAUSED;
    }

    @Override
    Object getValue() throws JSONException {
        JSONArray paused = new JSONArray();
        for (ExperimentEntry entry : store.getState().getPausedExperiments()) {
            paused.put(entry.toJson());
        }
        // An empty paused list still gives {"paused": []}, not an empty object.
        return new JSONObject().put(PAUSED, paused);
    }

    @Override
    void apply(JSONObject value) throws JSONException {
        // When there is no stored value, the store's state is left as it is.
        if (value == null) {
            return;
        }
        JSONArray array = value.getJSONArray(PAUSED);
        List<ExperimentEntry> paused = new ArrayList<ExperimentEntry>();
        for (int i = 0; i < array.length(); i++) {
            paused.add(ExperimentEntry.fromJson(array.getJSONObject(i)));
        }
        synchronized (store) {
            // The entries and version are kept and only the paused list is replaced. This happens
            // under the store's lock, so other locked updates of the state are not lost.
            store.state = new PreviousResults(store.state.getEntries(), paused, store.state.getVersion());
        }
    }
}
