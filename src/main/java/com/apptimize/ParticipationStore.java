/*
 * Keeps one SharedPreferences entry per experiment, keyed by the id as a decimal string and
 * holding "phase:firstTime". recordParticipation keeps the first time while the phase changes.
 * update drops entries whose experiment the resolved state's config lacks. Every method is
 * synchronized on the store.
 */
package com.apptimize;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * Remembers, across instances, the phase each experiment was last participated in and the time of the
 * first participation.
 */
class ParticipationStore {
    private final SharedPreferences prefs;

    ParticipationStore(Context context, String name) {
        this.prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** Records a participation; true when it is the first in this phase. */
    synchronized boolean recordParticipation(long experimentId, int phase) {
        String key = String.valueOf(experimentId);
        String value = prefs.getString(key, null);
        // Example: with "2:1000" stored, phase 2 returns false and changes nothing, while phase 3
        // rewrites the entry to "3:1000", keeping the first time.
        if (value != null && Integer.parseInt(value.substring(0, value.indexOf(':'))) == phase) return false;
        long first = value != null ? Long.parseLong(value.substring(value.indexOf(':') + 1)) : System.currentTimeMillis();
        // commit writes synchronously, so the entry is saved before true is returned.
        prefs.edit().putString(key, phase + ":" + first).commit();
        return true;
    }

    synchronized boolean hasParticipated(long experimentId) {
        return prefs.contains(String.valueOf(experimentId));
    }

    synchronized Map<Long, Long> getFirstParticipationTimes() {
        Map<Long, Long> times = new HashMap<Long, Long>();
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            String value = (String) entry.getValue();
            // Each key is an experiment id, and the part after the colon is its first
            // participation time.
            times.put(Long.valueOf(entry.getKey()), Long.valueOf(value.substring(value.indexOf(':') + 1)));
        }
        return times;
    }

    /** Forgets the experiments that the resolved state no longer has. */
    synchronized void update(ResolvedState state) {
        if (state == null) return;
        // Removals are gathered in one editor and applied together by a single commit after the
        // loop.
        SharedPreferences.Editor editor = prefs.edit();
        for (String key : prefs.getAll().keySet()) {
            if (state.getState().getConfig().getExperiment(Long.valueOf(key)) == null) editor.remove(key);
        }
        editor.commit();
    }
}
