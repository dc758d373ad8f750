/*
 * Holds per-process library state and routes messages from the bound service to registered stores
 * by participant id. Stores register a target and its named methods. Incoming event messages
 * select a participant and invoke one method with serialized arguments, while stat messages
 * refresh that participant's cache. setup binds the service before the start callback runs, and
 * close stops the session and blocks later ensureReady binds.
 */
package com.apptimize;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The library's state across the app's processes: whether it is set up and running, the stores that replicate
 * through the bound service (participants, each with its named methods) and the session that carries their events.
 * The main process holds the authoritative state (isLocal): what its stores send is applied there directly.
 */
public class Config {
    static boolean flag;
    static boolean guard;

    private final ServiceBridge session;
    private final boolean local;
    private final Map<String, Participant> participants = Collections.synchronizedMap(new HashMap<String, Participant>());
    private final Object storeLock = new Object();
    private volatile boolean started;
    private volatile boolean closed;

    public Config(Context context, Environment environment) {
        // Computed once at construction, so it stays fixed for the life of this object.
        this.local = DeviceInfo.isMainProcess(context);
        this.session = new ServiceSession(this, context, environment);
    }

    public ServiceBridge getSession() {
        return session;
    }

    public boolean isLocal() {
        return local;
    }

    // Registers a store whose named methods apply the events that its copies in other processes send.
    public void register(String participantId, Object target, Map<String, Method> methods) {
        participants.put(participantId, new Participant(target, methods));
    }

    public Participant forParticipant(String participantId) {
        Participant participant = participants.get(participantId);
        // Never returns null: an unknown id gets a placeholder with a null target and no methods.
        return participant != null ? participant : new Participant(null, Collections.<String, Method>emptyMap());
    }

    public void handleEvent(Message message) {
        Bundle data = message.getData();
        // The participant id, method name and argument array are read from the message bundle
        // under keys taken from ServiceSession.STRINGS. Messages for unregistered ids are dropped.
        Participant participant = participants.get(data.getString(ServiceSession.STRINGS[21]));
        if (participant != null) {
            participant.invoke(data.getString(ServiceSession.STRINGS[19]), (Object[]) data.getSerializable(ServiceSession.STRINGS[17]));
        }
    }

    public void handleStat(Message message) {
        Participant participant = participants.get(message.getData().getString(ServiceSession.STRINGS[1]));
        if (participant != null) {
            EnvironmentCache cache = participant.cache();
            // The refresh runs under the cache's own monitor, so it cannot interleave with other
            // code that locks the same cache.
            synchronized (cache) {
                cache.refresh();
            }
        }
    }

    /**
     * started is set only after the callback returns, so isStarted is still false while the
     * callback runs.
     */
    public void setup(Runnable callback) {
        session.bindService();
        callback.run();
        started = true;
    }

    public boolean isStarted() {
        return started;
    }

    public boolean isEnabled() {
        return !closed;
    }

    // Makes sure this process is joined to the others before a store saves or sends its checksum.
    public void ensureReady() {
        if (!closed) {
            session.bindService();
        }
    }

    // Runs a store task synchronously, one at a time.
    public void execute(Runnable task) {
        // One lock for all stores: tasks from any thread run on the caller's thread, one at a
        // time.
        synchronized (storeLock) {
            task.run();
        }
    }

    public void close() {
        closed = true;
        session.shutdown();
    }
}
