/*
 * Converts ConfigHolder's map of key sets into a JSON object whose values are string arrays, and
 * back, under the holder's log tag.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps ConfigHolder's key sets as a JSON object of arrays.
 */
class ConfigPropertyHandler extends PropertyHandler<JSONObject> {
    final ConfigHolder holder;

    ConfigPropertyHandler(ConfigHolder holder) {
        this.holder = holder;
    }

    @Override
    String getKey() {
        return ConfigHolder.logTag;
    }

    @Override
    Object getValue() throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, Set<String>> entry : holder.getData().entrySet()) {
            // Each set becomes a JSON array; the order follows the set's iteration order.
            json.put(entry.getKey(), new JSONArray(entry.getValue()));
        }
        return json;
    }

    @Override
    void apply(JSONObject value) throws JSONException {
        // Unlike a null check that returns early, a null value here still replaces the holder's
        // data, with an empty map.
        Map<String, Set<String>> data = new HashMap<String, Set<String>>();
        if (value != null) {
            for (Iterator<String> keys = value.keys(); keys.hasNext(); ) {
                String key = keys.next();
                JSONArray array = value.getJSONArray(key);
                // A set, so duplicate strings in the array collapse into one.
                Set<String> set = new HashSet<String>();
                for (int i = 0; i < array.length(); i++) {
                    set.add(array.getString(i));
                }
                data.put(key, Collections.unmodifiableSet(set));
            }
        }
        // The whole map is replaced under the holder's lock; readers see either the old map or the
        // new one, both unmodifiable.
        synchronized (holder) {
            holder.data = Collections.unmodifiableMap(data);
        }
    }
}
