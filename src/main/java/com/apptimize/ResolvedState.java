/*
 * Walks the config's experiments once, in order, in the constructor, filling the per-key maps. An
 * experiment counts as enrolled when its id was chosen by hand or its rules match the filter
 * state. Enrolled experiments supply each key's active value and a TestRecord, and the others a
 * default fallback of the same type.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A client state evaluated for one user: the experiments they are enrolled in and the value each key gets.
 */
class ResolvedState {
    private final ClientState state;
    private final Set<Long> enrolledIds = new HashSet<Long>();
    private final Map<String, Long> experimentIds = new HashMap<String, Long>();
    private final Map<String, VariantValue> activeVariations = new HashMap<String, VariantValue>();
    private final Map<String, VariantValue> fallbackVariations = new HashMap<String, VariantValue>();
    private final List<TestRecord> testRecords = new ArrayList<TestRecord>();

    /** Enrolls the user in each experiment they were enrolled in by hand or whose rules hold. */
    ResolvedState(ClientState state, Set<Long> manualIds, FilterState context) {
        this.state = state;
        for (Experiment experiment : state.getConfig().getExperiments()) {
            long id = experiment.getExperimentId();
            boolean enrolled = manualIds.contains(id) || experiment.matches(context);
            for (Map.Entry<String, VariantValue> entry : experiment.getValues().entrySet()) {
                // A key takes its id from the latest enrolled experiment setting it, or from the
                // latest experiment of either kind while no enrolled one has. Example: with A
                // enrolled before B not enrolled, both setting "k", the id stays A's; in the
                // reverse order B's id is replaced by A's.
                if (enrolled || !activeVariations.containsKey(entry.getKey())) experimentIds.put(entry.getKey(), id);
                if (enrolled) {
                    activeVariations.put(entry.getKey(), entry.getValue());
                } else {
                    // A fallback is recorded even for a key that also has an active value, and it
                    // is built from the value's type alone.
                    fallbackVariations.put(entry.getKey(), new DefaultVariation(entry.getValue().getType()));
                }
            }
            if (enrolled) {
                enrolledIds.add(id);
                testRecords.add(new TestRecord(id, experiment.getTestName(), experiment.getVariantName()));
            }
        }
    }

    ClientState getState() { return state; }
    /**
     * The ids are given as a read-only view, while the maps below are returned directly and shared
     * with callers.
     */
    Set<Long> getEnrolledIds() { return Collections.unmodifiableSet(enrolledIds); }
    Map<String, Long> getExperimentIds() { return experimentIds; }
    Map<String, VariantValue> getActiveVariations() { return activeVariations; }
    Map<String, VariantValue> getFallbackVariations() { return fallbackVariations; }
    /**
     * A copy, so callers can change the list without affecting this state.
     */
    List<TestRecord> getTestRecords() { return new ArrayList<TestRecord>(testRecords); }
}
