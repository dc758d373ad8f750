/*
 * Declares what every experiment format provides: a priority, its keys, a JSON form and the
 * targets it holds. Every experiment also serves as a TaskContext.
 */
package com.apptimize;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The experiment metadata of one version of the format (ExperimentConfig for v3, Segment for v4).
 */
public abstract class BaseExperiment implements TaskContext {
    public abstract int getPriority();

    public abstract List<String> getKeys();

    public abstract JSONObject toJson() throws JSONException;

    public abstract List<Target> collectTargets();
}
