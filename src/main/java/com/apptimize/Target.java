/*
 * Wraps a target name and converts lists of targets to and from a JSON array of plain strings,
 * keeping order and duplicates both ways. Equality and hashing go by the name alone, so two
 * targets read from JSON with the same name match each other in sets and maps.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A named target that a holding condition turns on.
 */
public class Target {
    static boolean enabled;

    private final String name;

    public Target(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public static List<Target> fromJsonArray(JSONArray json) throws JSONException {
        List<Target> targets = new ArrayList<Target>();
        for (int i = 0; i < json.length(); i++) {
            targets.add(new Target(json.getString(i)));
        }
        return targets;
    }

    public static JSONArray toJsonArray(List<Target> targets) {
        JSONArray json = new JSONArray();
        for (Target target : targets) {
            json.put(target.name);
        }
        return json;
    }

    @Override
    public boolean equals(Object o) {
        // The name must not be null, or equals and hashCode throw NullPointerException.
        return o instanceof Target && name.equals(((Target) o).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }
}
