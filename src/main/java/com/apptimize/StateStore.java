package com.apptimize;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Keeps the client state: the whole of it in memory, its enrollments, session and sync time in
 * shared preferences, so that a new instance on the same context starts from them.
 */
class StateStore {
    private final SharedPreferences prefs;
    private ClientState state;

    StateStore(Context context, String name) {
        this.prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    synchronized ClientState load() {
        if (state == null && prefs.contains("ids")) {
            Set<Long> ids = new HashSet<Long>();
            for (String id : prefs.getStringSet("ids", Collections.<String>emptySet())) {
                ids.add(Long.valueOf(id));
            }
            Long sync = prefs.contains("sync") ? prefs.getLong("sync", 0) : null;
            state = new ClientState(null, ids, prefs.getString("session", null), sync);
        }
        return state;
    }

    synchronized void save(ClientState newState) {
        state = newState;
        Set<String> ids = new HashSet<String>();
        for (Long id : newState.getEnrolledIds()) {
            ids.add(String.valueOf(id));
        }
        SharedPreferences.Editor editor = prefs.edit().putStringSet("ids", ids).putString("session", newState.getSession());
        if (newState.getLastSyncTime() != null) editor.putLong("sync", newState.getLastSyncTime());
        editor.commit();
    }
}
