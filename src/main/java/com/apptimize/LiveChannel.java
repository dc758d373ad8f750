/*
 * Runs one streaming connection: connect opens a DataChannel and goes ACTIVE, send writes or
 * queues, and the ChannelListener callbacks gather each answer and hand its lines to the callback.
 * Every failure goes through resetConnection, which closes the channel, marks it EXPIRED and
 * triggers the scheduler; onExpired then reconnects. The channel, state, queue and receive buffer
 * are shared between threads and mostly guarded by this object's lock.
 */
package com.apptimize;

import android.util.Pair;

import java.net.URI;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The live channel to the server: messages go out one per line through a DataChannel from the RequestFactory,
 * each line of a 200 answer comes back to the callback as a message. Messages wait while the channel is not
 * open; a lost channel is reconnected by StateCheckTask. The library's processes share one channel: connecting
 * tells the others through the service (handshake), and the StateListener pauses this one when another connects.
 */
class LiveChannel implements ChannelListener {
    static final String TAG = LiveChannel.class.getSimpleName();
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private final String appKey;
    private final RequestFactory factory;
    private final DispatcherCallback callback;
    /**
     * PENDING until connect succeeds, ACTIVE while writes may go out, and EXPIRED after a failure
     * or a pause.
     */
    ChannelState state = ChannelState.PENDING;
    final DelayedTask scheduler;
    final StateListener listener = new StateListener(this);
    private final ServiceBridge bridge;
    private DataChannel channel;
    private final List<JSONObject> pending = new ArrayList<JSONObject>();
    private final StringBuilder received = new StringBuilder();
    private int status;

    LiveChannel(String appKey, RequestFactory factory, DispatcherCallback callback, ApptimizeConfig config) {
        this.appKey = appKey;
        this.factory = factory;
        this.callback = callback;
        this.scheduler = config.getSession().schedule(new StateCheckTask(this));
        this.bridge = config.getTracker().getSession();
        bridge.setListener(listener);
    }

    String getTarget() {
        return callback.getTarget();
    }

    void connect() {
        synchronized (this) {
            // If a channel is already present, connect does nothing, so repeated calls open at
            // most one channel.
            if (channel != null) {
                return;
            }
            try {
                channel = factory.createRequest(URI.create(getTarget()), this,
                        Collections.singletonList(Pair.create("Authorization", appKey)));
            } catch (RuntimeException e) {
                // A factory failure is only logged: the channel stays null, the state is
                // unchanged, and nothing retries here.
                Log2.warning(TAG, e.toString(), e);
                return;
            }
            channel.open();
            bridge.sendHandshake();
            state = ChannelState.ACTIVE;
        }
        // The queue is drained after the lock is released, because each queued message goes back
        // through send.
        processPending();
    }

    synchronized void disconnect() {
        if (channel != null) {
            channel.close();
            channel = null;
            bridge.sendDisconnect();
        }
        // Cleared even when no channel was open, so isReady turns false.
        ConnectionState.clear();
        state = ChannelState.PENDING;
    }

    synchronized void resetConnection() {
        disconnect();
        state = ChannelState.EXPIRED;
        scheduler.scheduleAtMost(5L);
    }

    // the answer's messages are handled on the sending thread, outside this channel's lock
    void send(JSONObject msg) {
        DataChannel open;
        synchronized (this) {
            // For example, a send right after resetConnection lands in pending and goes out after
            // the next successful connect.
            if (state != ChannelState.ACTIVE || channel == null) {
                pending.add(msg);
                return;
            }
            open = channel;
        }
        open.write((msg.toString() + '\n').getBytes(UTF8));
    }

    boolean isReady() {
        // Reads state without the lock; it needs both ACTIVE and ConnectionState's readiness.
        return state == ChannelState.ACTIVE && ConnectionState.isReady();
    }

    void onExpired() {
        state = ChannelState.PENDING;
        connect();
    }

    // another process holds the channel now: let ours go until a check after its release reconnects
    void onPaused() {
        // Unlike disconnect, this sends no disconnect notice and leaves ConnectionState as it is;
        // EXPIRED keeps send queueing.
        if (channel != null) {
            channel.close();
            channel = null;
        }
        state = ChannelState.EXPIRED;
    }

    void processPending() {
        List<JSONObject> waiting;
        synchronized (this) {
            // Copy, then clear under the lock, so messages queued meanwhile wait for the next
            // drain rather than being lost; a message that meets a closed channel again is
            // re-queued by send.
            waiting = new ArrayList<JSONObject>(pending);
            pending.clear();
        }
        for (JSONObject msg : waiting) {
            send(msg);
        }
    }

    @Override
    public synchronized void onStatus(int responseCode, String responseMessage) {
        // Each answer starts fresh: its code is kept, and bytes left from the previous answer are
        // dropped.
        status = responseCode;
        received.setLength(0);
    }

    @Override
    public synchronized void onBytes(byte[] bytes) {
        received.append(new String(bytes, UTF8));
    }

    @Override
    public void onComplete() {
        String lines;
        synchronized (this) {
            // A 304 means nothing new: no messages and no reset. Any other non-200 code resets the
            // connection.
            if (status == 304) {
                return;
            }
            if (status != 200) {
                Log2.warning(TAG, String.valueOf(status));
                resetConnection();
                return;
            }
            lines = received.toString();
        }
        // Lines are parsed outside the lock. Blank lines are skipped, and a bad line is logged
        // without stopping the rest: a valid line, an empty line, a broken line and another valid
        // line deliver two messages.
        for (String line : lines.split("\n")) {
            if (line.trim().length() == 0) {
                continue;
            }
            try {
                callback.onMessage(new JSONObject(line));
            } catch (JSONException e) {
                Log2.warning(TAG, line, e);
            }
        }
    }

    @Override
    public void onError(String msg) {
        Log2.warning(TAG, msg);
        resetConnection();
    }

    @Override
    public void onException(Exception error) {
        Log2.warning(TAG, error.toString(), error);
        resetConnection();
    }
}
