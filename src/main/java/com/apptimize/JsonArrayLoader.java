/*
 * Saves and restores PersistedSetStore's entries as one JSON array, kept under the store class's
 * simple name.
 */
package com.apptimize;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Keeps PersistedSetStore's entries as a JSON array.
 */
class JsonArrayLoader extends PropertyHandler<JSONArray> {
    final PersistedSetStore store;

    JsonArrayLoader(PersistedSetStore store) {
        this.store = store;
    }

    @Override
    String getKey() {
        return PersistedSetStore.class.getSimpleName();
    }

    @Override
    Object getValue() {
        return store.toJsonArray();
    }

    @Override
    void apply(JSONArray value) throws JSONException {
        // A missing saved value loads as an empty array, so loadEntriesFrom always receives a
        // non-null array.
        PersistedSetStore.loadEntriesFrom(store, value != null ? value : new JSONArray());
    }
}
