/*
 * Wraps a JSON object without copying it, so toJson returns the very object given and changes made
 * to that object show through.
 */
package com.apptimize;

import org.json.JSONObject;

/**
 * The options of a settings entry, as given.
 */
public class SettingsOptions {
    private final JSONObject json;

    private SettingsOptions(JSONObject json) {
        this.json = json;
    }

    public static SettingsOptions fromJson(JSONObject json) {
        return new SettingsOptions(json);
    }

    public JSONObject toJson() {
        return json;
    }
}
