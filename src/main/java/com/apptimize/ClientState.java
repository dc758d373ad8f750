/*
 * An immutable snapshot of the client. Each with method returns a new state that changes one part
 * and keeps the rest, so a holder changes the state by replacing its whole reference.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Immutable state of the client: the configuration, the experiments the user was enrolled in by hand,
 * the session and the time of the last sync.
 */
class ClientState {
    private final ConfigData config;
    private final Set<Long> enrolledIds;
    private final String session;
    private final Long lastSyncTime;

    ClientState(ConfigData config, Set<Long> enrolledIds, String session, Long lastSyncTime) {
        this.config = config;
        // Copied and wrapped, so later changes to the caller's set do not reach this state; a null
        // set throws.
        this.enrolledIds = Collections.unmodifiableSet(new HashSet<Long>(enrolledIds));
        this.session = session;
        this.lastSyncTime = lastSyncTime;
    }

    ConfigData getConfig() { return config; }
    String getSession() { return session; }
    Long getLastSyncTime() { return lastSyncTime; }

    /** A modifiable copy, as the manager keeps changing it. */
    Set<Long> getEnrolledIds() { return new HashSet<Long>(enrolledIds); }

    ClientState withEnrolledIds(Set<Long> ids) {
        return new ClientState(config, ids, session, lastSyncTime);
    }

    ClientState withSession(String newSession) {
        return new ClientState(config, enrolledIds, newSession, lastSyncTime);
    }

    /**
     * The sync time is always replaced together with the config.
     */
    ClientState withConfig(ConfigData newConfig, Long syncTime) {
        return new ClientState(newConfig, enrolledIds, session, syncTime);
    }
}
