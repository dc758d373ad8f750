/*
 * Holds the latest client state and its resolution, and rebuilds both when refresh or trackEvent
 * supplies a new state. Each resolve remembers the counts, enrolled ids and filter context it was
 * given, so applyPending can later re-run trackEvent with them. process only parks metadata;
 * nothing is applied until applyPending takes it. The listener is called outside the lock, after
 * the new state is in place.
 */
package com.apptimize;

import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Turns client states into resolved states: loads the state from its sources, evaluates it for the
 * user and tells its listener when new metadata has been applied. Metadata that arrives while the
 * app is running an experiment's screen waits until applyPending.
 */
class ExperimentPipeline {
    private final StateStore store;
    private final StateSource dataSource;
    private final StateSource refresher;
    private final List useCases;
    private PipelineListener listener;
    private String userId;
    private ClientState current;
    private ResolvedState resolved;
    private BaseExperiment pending;
    private CounterSnapshot lastCounts;
    private Set<Long> lastEnrolled = Collections.emptySet();
    private FilterState lastContext;

    ExperimentPipeline(StateStore store, StateSource dataSource, StateSource refresher, List useCases,
                       ExperimentManager manager, IdentityProvider identityProvider, VariableStore flagStore,
                       String deviceId, String userId, String appKey, ApptimizeConfig config, Object tagResolver) {
        this.store = store;
        this.dataSource = dataSource;
        this.refresher = refresher;
        this.useCases = useCases;
        this.userId = userId;
    }

    synchronized void setListener(PipelineListener listener) {
        this.listener = listener;
    }

    synchronized void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * Prefers the data source's state and falls back to the store when it returns null. The
     * callback runs even when resolve rejected the state.
     */
    synchronized void refresh(CounterSnapshot counts, Set<Long> enrolledIds, FilterState context, Runnable callback) {
        ClientState state = dataSource.load(null);
        resolve(state != null ? state : store.load(), counts, enrolledIds, context);
        callback.run();
    }

    void track(BaseExperiment metadata, String destination, String metricName, CounterSnapshot counts,
               Set<Long> enrolledIds, FilterState context) {
        trackEvent(metadata, destination, metricName, false, counts, enrolledIds, context);
    }

    /** Applies new metadata now and tells the listener. */
    void trackEvent(BaseExperiment metadata, String destination, String metricName, boolean legacyApi,
                    CounterSnapshot counts, Set<Long> enrolledIds, FilterState context) {
        PipelineListener toTell;
        synchronized (this) {
            // Returns without telling the listener when the refreshed state is null or has no
            // config; current and resolved then keep their old values.
            if (!resolve(refresher.load(metadata), counts, enrolledIds, context)) return;
            toTell = listener;
        }
        // Called after leaving the monitor, so the listener may call this pipeline's synchronized
        // methods while it runs.
        if (toTell != null) toTell.onApplied(legacyApi, counts);
    }

    synchronized void process(BaseExperiment metadata) {
        // Only the latest metadata is kept: a second call before applyPending replaces the first.
        pending = metadata;
    }

    void applyPending() {
        BaseExperiment metadata;
        synchronized (this) {
            // Read and cleared under the lock, so two concurrent applyPending calls never both
            // apply the same metadata.
            metadata = pending;
            pending = null;
        }
        // Reuses the inputs of the last resolve. Before any resolve these are null counts, an
        // empty enrolled set and a null context.
        if (metadata != null) trackEvent(metadata, null, null, false, lastCounts, lastEnrolled, lastContext);
    }

    synchronized void flush() {
        // Does nothing until a state has been resolved.
        if (current != null) store.save(current);
    }

    synchronized ClientState getCurrentState() {
        return current;
    }

    synchronized ResolvedState getResolvedState() {
        return resolved;
    }

    synchronized Set<Long> getEnrolledIds() {
        return resolved == null ? Collections.<Long>emptySet() : resolved.getEnrolledIds();
    }

    private boolean resolve(ClientState state, CounterSnapshot counts, Set<Long> enrolledIds, FilterState context) {
        // The inputs are recorded before the null check, so even a rejected state updates what
        // applyPending will reuse.
        lastCounts = counts;
        lastEnrolled = enrolledIds;
        lastContext = context;
        if (state == null || state.getConfig() == null) return false;
        // current becomes the state carrying the given enrolled ids, and resolved is built from
        // that same current, so the two agree.
        current = state.withEnrolledIds(enrolledIds);
        resolved = new ResolvedState(current, enrolledIds, context);
        return true;
    }
}
