/*
 * Holds an in-memory list of records. Each one is a map of kind, name, time, last activity time,
 * user id and data; PendingRecord objects can also be added directly. The constructor reloads the
 * list that flush saved under the preferences key pending, and each flush overwrites that saved
 * copy with the current list. After shutdown has flushed once, new records are ignored, but
 * removals still take effect.
 */
package com.apptimize;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Queues what the manager records (events, enrollments, participations, attributes) until it is
 * sent (the records delivered, not equal ones recorded meanwhile, leave the queue); flush keeps the queue in shared preferences, so that a new instance sends what was left.
 */
class EventRecorder {
    static final String TAG = EventRecorder.class.getSimpleName();
    private final SharedPreferences prefs;
    private final List<Object> pending = new ArrayList<Object>();
    private String userId;
    private long lastActivity;
    private boolean shutdown;

    EventRecorder(Context context, String name, String userId) {
        this.prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        this.userId = userId;
        try {
            // A saved string that cannot be parsed is logged, and the recorder starts with an
            // empty list rather than failing.
            pending.addAll(JsonUtils.toList(new JSONArray(prefs.getString("pending", "[]"))));
        } catch (JSONException e) {
            Log2.warning(TAG, e.toString());
        }
    }

    private synchronized void record(String kind, String name, Object data) {
        if (shutdown) return;
        Map<String, Object> record = new HashMap<String, Object>();
        record.put("kind", kind);
        record.put("name", name);
        // Time is the wall-clock time of recording. Activity is the last markActivity time, or
        // zero if it was never marked.
        record.put("time", System.currentTimeMillis());
        record.put("activity", lastActivity);
        record.put("user", userId);
        record.put("data", data);
        pending.add(record);
    }

    void recordEvent(String name, EventType type, Map<String, Object> properties) {
        // The properties are copied into a new map, so later changes to the caller's map do not
        // alter the queued record.
        record(type.getName(), name, new HashMap<String, Object>(properties));
    }

    void recordAttributes(String prefix, Map<String, Object> attributes) {
        record("attributes", prefix, new HashMap<String, Object>(attributes));
    }

    void recordParticipation(ParticipationRecord participation) {
        record("participation", null, participation);
    }

    void recordEnrollments(Set<Long> enrolledIds, List<ParticipationRecord> records) {
        record("enrolled", null, new ArrayList<Object>(records));
    }

    void recordRefresh(int version, Set<Long> enrolledIds, List<ParticipationRecord> records) {
        record("refresh", String.valueOf(version), new ArrayList<Object>(records));
    }

    synchronized void addPending(List<PendingRecord> records) {
        if (!shutdown) pending.addAll(records);
    }

    synchronized void removePending(List<PendingRecord> records) {
        // removeAll matches by equals, unlike onSent, so it also drops equal records that were
        // queued separately.
        pending.removeAll(records);
    }

    synchronized boolean hasPending() {
        return !pending.isEmpty();
    }

    synchronized List<Object> getPending() {
        // Returns a copy, so a sender can iterate while records keep arriving. onSent later
        // matches by identity against these same objects.
        return new ArrayList<Object>(pending);
    }

    /** Drops the records that the connection delivered. */
    synchronized void onSent(List<Object> sent, HttpURLConnection connection) {
        // An identity set matches by reference: of two equal maps queued separately, only the one
        // that was sent is removed.
        Set<Object> delivered = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());
        delivered.addAll(sent);
        for (Iterator<Object> it = pending.iterator(); it.hasNext(); ) {
            if (delivered.contains(it.next())) it.remove();
        }
    }

    synchronized void setUserId(String userId) {
        this.userId = userId;
    }

    synchronized void markActivity() {
        lastActivity = System.currentTimeMillis();
    }

    synchronized void flush() {
        try {
            // commit writes synchronously. The whole list, PendingRecords included, is serialized
            // through JsonUtils.
            prefs.edit().putString("pending", JsonUtils.toJsonArray(pending).toString()).commit();
        } catch (JSONException e) {
            Log2.warning(TAG, e.toString());
        }
    }

    synchronized void shutdown() {
        flush();
        // Flushing before the flag is set saves everything queued up to this point.
        shutdown = true;
    }
}
