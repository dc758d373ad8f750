/*
 * Immutable pair of ids, written by toJson as the two-element array [firstId, lastId] in that
 * order, so readers take index 0 as the first id.
 */
package com.apptimize;

import org.json.JSONArray;

/**
 * A run of reported ids, from the first to the last; -1 where an end is unknown.
 */
public class ExperimentFilter {
    private final long firstId;
    private final long lastId;

    public ExperimentFilter(long firstId, long lastId) {
        this.firstId = firstId;
        this.lastId = lastId;
    }

    public long getFirstId() {
        return firstId;
    }

    public long getLastId() {
        return lastId;
    }

    public JSONArray toJson() {
        return new JSONArray().put(firstId).put(lastId);
    }
}
