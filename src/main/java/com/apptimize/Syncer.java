/*
 * Runs the attached manager's sendPendingRequests on a single background thread, either right away
 * or after a fixed delay, and builds and posts the JSON upload itself. requestSync keeps at most
 * one delayed run pending, so many requests within the delay lead to one upload. syncNow queues a
 * run regardless. A run does nothing until attach has been called, and after shutdown both kinds
 * of request are ignored.
 */
package com.apptimize;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads the manager's pending records, metrics and attributes: on its own thread, at once (syncNow)
 * or after a delay that gathers the requests made meanwhile (requestSync).
 */
class Syncer {
    static final String TAG = Syncer.class.getSimpleName();
    /**
     * A single thread, so runs never overlap. Both syncNow and requestSync queue onto it.
     */
    private final ScheduledExecutorService executor =
            java.util.concurrent.Executors.newSingleThreadScheduledExecutor(ThreadPool.factory());
    private final long delayMillis;
    private ExperimentManager manager;
    /**
     * The pending delayed run. requestSync checks it so that no second run is scheduled while this
     * one waits or executes.
     */
    private ScheduledFuture<?> scheduled;

    Syncer(long delayMillis) {
        this.delayMillis = delayMillis;
    }

    synchronized void attach(ExperimentManager manager) {
        this.manager = manager;
    }

    /** Sends on the calling thread. */
    void sync() {
        ExperimentManager target;
        // The manager is read under the lock but called outside it, so a long upload doesn't block
        // attach, syncNow or requestSync.
        synchronized (this) {
            target = manager;
        }
        // With no manager attached, the run does nothing.
        if (target != null) target.sendPendingRequests();
    }

    synchronized void syncNow() {
        if (!executor.isShutdown()) executor.execute(new SyncTask(this));
    }

    synchronized void requestSync() {
        // With a 30000 ms delay, requests at 0 s and 10 s give one run at 30 s. A request made
        // after that run has finished schedules the next one.
        if (executor.isShutdown() || (scheduled != null && !scheduled.isDone())) return;
        scheduled = executor.schedule(new SyncTask(this), delayMillis, TimeUnit.MILLISECONDS);
    }

    synchronized void shutdown() {
        executor.shutdown();
    }

    /**
     * Posts the state to each target in turn until one takes it; gives back the connection that did, or
     * null when none did.
     */
    HttpURLConnection send(List<String> targets, ClientState state, CounterSnapshot counts,
                           Map<String, Object> appAttributes, Map<String, Object> userAttributes, long sentCount,
                           List<Object> records, ResolvedState resolved) {
        byte[] body;
        try {
            JSONObject json = new JSONObject();
            // The body is built once before any target is tried, so every target gets the same
            // bytes. state must have a config, and counts must not be null.
            json.put("version", state.getConfig().getVersion());
            json.put("session", state.getSession());
            json.put("count", counts.getCount());
            json.put("sent", sentCount);
            json.put("metrics", JsonUtils.toJson(counts.getMetrics()));
            json.put("app", JsonUtils.toJson(appAttributes));
            json.put("user", JsonUtils.toJson(userAttributes));
            json.put("records", JsonUtils.toJsonArray(records));
            // enrolled is sent only when a resolved state is given.
            if (resolved != null) json.put("enrolled", JsonUtils.toJsonArray(new ArrayList<Object>(resolved.getEnrolledIds())));
            body = json.toString().getBytes("UTF-8");
        } catch (JSONException | IOException e) {
            Log2.warning(TAG, e.toString());
            // If the body can't be built, no target is contacted.
            return null;
        }
        for (String target : targets) {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(target).openConnection();
                // Each attempt waits up to 15 s to connect and 15 s to read, so three unresponsive
                // targets can hold a call for about 90 s.
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json");
                OutputStream out = connection.getOutputStream();
                out.write(body);
                out.close();
                int code = connection.getResponseCode();
                // Any 2xx code stops the loop. If the targets answer 503 and then 200, the second
                // connection is returned and the third target is never tried. Other codes and I/O
                // errors are logged, and the next target is tried.
                if (code >= 200 && code < 300) return connection;
                Log2.warning(TAG, target + " " + code);
            } catch (IOException e) {
                Log2.warning(TAG, target + " " + e);
            } finally {
                if (connection != null) connection.disconnect();
            }
        }
        // No targets, or no target answering 2xx, gives null.
        return null;
    }

    /**
     * Static and holding only the syncer, so each run uses the manager attached when it runs, not
     * when it was queued.
     */
    private static final class SyncTask implements Runnable {
        private final Syncer syncer;

        SyncTask(Syncer syncer) {
            this.syncer = syncer;
        }

        @Override
        public void run() {
            syncer.sync();
        }
    }
}
