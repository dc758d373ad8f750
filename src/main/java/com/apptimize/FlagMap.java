package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Encapsulates every flag's name and its boolean value.
 */
public class FlagMap {

    /**
     * Flags and their boolean values.
     * This is an unmodifiable map, representing a snapshot in time. It should never be added to or deleted from.
     */
    private Map<String, Boolean> values;

    /**
     * Creates a default, empty flag map.
     */
    public FlagMap() {
        this.values = Collections.emptyMap();
    }

    /**
     * Creates a flag map with the given mappings.
     */
    public FlagMap(Map<String, Boolean> values) {
        this.values = Collections.unmodifiableMap(new HashMap<String, Boolean>(values));
    }

    /**
     * Creates a flag map based on an existing JSON object representing the mappings.
     */
    public static FlagMap fromJson(JSONObject json) {
        return new FlagMap(JsonUtils.toTypedMap(json, Boolean.class));
    }

    /**
     * Returns a representation of this map as a JSON object.
     */
    public JSONObject toJson() {
        return new JSONObject(this.values);
    }

    /**
     * The raw map of flag names to their values.
     */
    public Map<String, Boolean> getValues() {
        return this.values;
    }
}
