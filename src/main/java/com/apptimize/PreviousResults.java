/*
 * Holds an immutable snapshot of experiment entries keyed by id, a list of paused entries and a
 * version number, and converts it to and from JSON. toJson writes the entries as an object keyed
 * by id, the paused entries as an array, and the version. fromJson reads the same three keys back,
 * leaving each entry to ExperimentEntry.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A version of the stored results: the entry of each experiment by id and the entries of the paused ones.
 */
public class PreviousResults {
    private static final String VERSION = "version", ENTRIES = "entries", PAUSED = "paused";
    private final Map<Long, ExperimentEntry> entries;
    private final List<ExperimentEntry> pausedExperiments;
    private final long version;

    /**
     * An empty snapshot at version 0.
     */
    PreviousResults() {
        this(new HashMap<Long, ExperimentEntry>(), new ArrayList<ExperimentEntry>(), 0);
    }

    PreviousResults(Map<Long, ExperimentEntry> entries, List<ExperimentEntry> pausedExperiments, long version) {
        // The collections are copied and then wrapped, so neither the caller's collections nor
        // anyone holding the getters' results can change a snapshot.
        this.entries = Collections.unmodifiableMap(new HashMap<Long, ExperimentEntry>(entries));
        this.pausedExperiments = Collections.unmodifiableList(new ArrayList<ExperimentEntry>(pausedExperiments));
        this.version = version;
    }

    Map<Long, ExperimentEntry> getEntries() { return entries; }
    List<ExperimentEntry> getPausedExperiments() { return pausedExperiments; }
    long getVersion() { return version; }

    JSONObject toJson() throws JSONException {
        JSONObject byId = new JSONObject();
        for (Map.Entry<Long, ExperimentEntry> entry : entries.entrySet()) {
            // JSON keys are strings, so the Long id is written in decimal, e.g. 42 becomes "42",
            // and fromJson parses it back with Long.valueOf.
            byId.put(String.valueOf(entry.getKey()), entry.getValue().toJson());
        }
        JSONArray paused = new JSONArray();
        for (ExperimentEntry entry : pausedExperiments) {
            paused.put(entry.toJson());
        }
        return new JSONObject().put(VERSION, version).put(ENTRIES, byId).put(PAUSED, paused);
    }

    static PreviousResults fromJson(JSONObject json, ApptimizeConfig context) throws JSONException {
        Map<Long, ExperimentEntry> entries = new HashMap<Long, ExperimentEntry>();
        // A missing key, a non-numeric id or an element that is not an object makes the reading
        // throw, so no partial snapshot is returned.
        JSONObject byId = json.getJSONObject(ENTRIES);
        for (Iterator<String> it = byId.keys(); it.hasNext(); ) {
            String id = it.next();
            entries.put(Long.valueOf(id), ExperimentEntry.fromJson(byId.getJSONObject(id)));
        }
        List<ExperimentEntry> paused = new ArrayList<ExperimentEntry>();
        JSONArray array = json.getJSONArray(PAUSED);
        for (int i = 0; i < array.length(); i++) {
            paused.add(ExperimentEntry.fromJson(array.getJSONObject(i)));
        }
        return new PreviousResults(entries, paused, json.getLong(VERSION));
    }
}
