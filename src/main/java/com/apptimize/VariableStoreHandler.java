/*
 * getValue serializes the store's cached flags and overrides into one object under two fixed keys,
 * and apply reads the same keys back into the store.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps VariableStore's evaluated flags and its overrides as one JSON object.
 */
class VariableStoreHandler extends PropertyHandler<JSONObject> {
    private static final String CACHED = "cached";
    private static final String OVERRIDES = "overrides";
    final VariableStore store;

    VariableStoreHandler(VariableStore store) {
        this.store = store;
    }

    @Override
    String getKey() {
        return VariableStore.tag;
    }

    @Override
    Object getValue() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(CACHED, new FlagMap(store.getCachedValues()).toJson());
        json.put(OVERRIDES, store.overrides.toJson());
        return json;
    }

    @Override
    void apply(JSONObject value) throws JSONException {
        // A null value leaves the store untouched.
        if (value == null) {
            return;
        }
        JSONObject cached = value.optJSONObject(CACHED);
        JSONObject overrides = value.optJSONObject(OVERRIDES);
        // A missing part resets that part to empty rather than keeping the old one, so applying an
        // empty object clears both the cached values and the overrides.
        Map<String, Boolean> values = cached != null ? FlagMap.fromJson(cached).getValues() : new HashMap<String, Boolean>();
        // The read-only copy keeps later changes to the parsed map out of the store.
        store.cachedValues = Collections.unmodifiableMap(new HashMap<String, Boolean>(values));
        store.overrides = overrides != null ? FlagMap.fromJson(overrides) : new FlagMap();
    }
}
