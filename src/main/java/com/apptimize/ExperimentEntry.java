/*
 * Keeps one experiment's stored result record and moves it to and from JSON. An entry pairs a
 * fixed identity (Info) with a Metrics map whose contents change as values arrive. The removed
 * flag only goes from false to true through markRemoved; fromJson is the one other place that sets
 * it. toJson writes metrics as a flat object of name to number, and fromJson reads them back
 * through update, so restored values replace rather than add.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An experiment's entry in the stored results: which experiment, the metrics counted against it, and whether it
 * has been removed.
 */
class ExperimentEntry {
    /**
     * Keys of the JSON object that toJson writes and fromJson reads; renaming one stops fromJson
     * from reading objects that toJson wrote under the old name.
     */
    private static final String ID = "id", NAME = "name", REMOVED = "removed", METRICS = "metrics";
    final Info info;
    final Metrics metrics;
    private boolean removed;

    ExperimentEntry(long id, String name) {
        this(new Info(id, name), new Metrics(), false);
    }

    private ExperimentEntry(Info info, Metrics metrics, boolean removed) {
        this.info = info;
        this.metrics = metrics;
        this.removed = removed;
    }

    synchronized void markRemoved() {
        removed = true;
    }

    synchronized boolean isRemoved() {
        return removed;
    }

    /**
     * Holds the entry lock while metrics.toJson takes the Metrics lock, so removed and the metrics
     * are read under one call.
     */
    synchronized JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(ID, info.getId());
        json.put(NAME, info.getName());
        json.put(REMOVED, removed);
        json.put(METRICS, metrics.toJson());
        return json;
    }

    /**
     * A missing NAME gives a null name and a missing REMOVED gives false. A missing ID, or a
     * metric value that cannot be read as a double, throws JSONException.
     */
    static ExperimentEntry fromJson(JSONObject json) throws JSONException {
        Metrics metrics = new Metrics();
        JSONObject values = json.optJSONObject(METRICS);
        if (values != null) {
            for (Iterator<String> it = values.keys(); it.hasNext(); ) {
                String key = it.next();
                // Uses update rather than record, so restoring {"clicks": 3} gives exactly 3 and
                // does not add to any earlier value.
                metrics.update(key, values.getDouble(key));
            }
        }
        return new ExperimentEntry(new Info(json.getLong(ID), json.optString(NAME, null)), metrics, json.optBoolean(REMOVED));
    }

    static class Info {
        private final long id;
        private final String name;

        Info(long id, String name) {
            this.id = id;
            this.name = name;
        }

        long getId() {
            return id;
        }

        String getName() {
            return name;
        }
    }

    /** Metric values by name: record adds to a value, update replaces it. */
    static class Metrics {
        private final Map<String, Double> values = new HashMap<String, Double>();

        /**
         * Adds to what is already stored: record("a", 2) then record("a", 3) leaves 5. The first
         * call for a name stores the value as it is.
         */
        synchronized void record(String name, double value) {
            Double old = values.get(name);
            values.put(name, old == null ? value : old + value);
        }

        synchronized void update(String name, double value) {
            values.put(name, value);
        }

        /**
         * Null when the name has never been recorded or updated.
         */
        synchronized Double get(String name) {
            return values.get(name);
        }

        synchronized JSONObject toJson() throws JSONException {
            JSONObject json = new JSONObject();
            for (Map.Entry<String, Double> e : values.entrySet()) {
                json.put(e.getKey(), e.getValue().doubleValue());
            }
            return json;
        }
    }
}
