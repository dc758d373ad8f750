/*
 * Immutable record of an experiment snapshot and its context, converted to and from JSON. fromJson
 * chooses the experiment parser and fills optional fields with defaults, and toJson writes the
 * same names back.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A snapshot of experiment metadata with where it came from: the app, its destination and metric, the
 * session it was taken in, the variants forced into it, and when.
 */
public class MetaMetaData {
    private final String appName;
    private final String destination;
    private final String metricName;
    private final String sessionKey;
    private final BaseExperiment experiment;
    private final Set<Long> inclusions;
    private final double time;

    public MetaMetaData(String appName, String destination, String metricName, String sessionKey,
            BaseExperiment experiment, Set<Long> inclusions, double time) {
        this.appName = appName;
        this.destination = destination;
        this.metricName = metricName;
        this.sessionKey = sessionKey;
        this.experiment = experiment;
        // The set is copied and then wrapped, so later changes to the caller's set do not show and
        // getInclusions cannot be modified; a null set throws NullPointerException.
        this.inclusions = Collections.unmodifiableSet(new HashSet<Long>(inclusions));
        this.time = time;
    }

    /** Reads the snapshot; its experiment is v4 metadata (Segment) or else v3 (ExperimentConfig). */
    public static MetaMetaData fromJson(JSONObject json, ApptimizeConfig context) throws JSONException {
        // The experiment entry is required: getJSONObject throws JSONException if it is missing or
        // is not an object.
        JSONObject body = json.getJSONObject("experiment");
        BaseExperiment experiment;
        try {
            experiment = Segment.fromJson(body, context);
        } catch (EvaluationException notV4) {
            experiment = ExperimentConfig.fromJson(body, context);
        }
        Set<Long> inclusions = new HashSet<Long>();
        JSONArray array = json.optJSONArray("inclusions");
        // A missing inclusions array leaves the set empty; an element that cannot be read as a
        // long throws JSONException.
        for (int i = 0; array != null && i < array.length(); i++) {
            inclusions.add(array.getLong(i));
        }
        // Absent strings stay null, and a missing time becomes 0.
        return new MetaMetaData(json.optString("appName", null), json.optString("destination", null),
                json.optString("metric", null), json.optString("session", null), experiment, inclusions,
                json.optDouble("time", 0));
    }

    public JSONObject toJson() throws JSONException {
        // putOpt skips nulls, so fields that were absent when read stay absent when written.
        return new JSONObject().putOpt("appName", appName).putOpt("destination", destination)
                .putOpt("metric", metricName).putOpt("session", sessionKey).put("experiment", experiment.toJson())
                .put("inclusions", new JSONArray(inclusions)).put("time", time);
    }

    public String getAppName() {
        return appName;
    }

    public BaseExperiment getExperiment() {
        return experiment;
    }

    public String getDestination() {
        return destination;
    }

    public String getMetricName() {
        return metricName;
    }

    public String getSessionKey() {
        return sessionKey;
    }

    public Set<Long> getInclusions() {
        return inclusions;
    }

    public double getTime() {
        return time;
    }
}
