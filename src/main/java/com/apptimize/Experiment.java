/*
 * Immutable holder of one experiment: its identity, the chosen variant, cycle and phase, and the
 * named values that variant supplies. matches walks the targeting rules in order against a
 * FilterState and stops at the first rule that is not true.
 */
package com.apptimize;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * One experiment of the client state: the variant the user would get, the values that variant
 * gives its code blocks and variables, and the rules the user must meet to be enrolled.
 */
class Experiment {
    private final long experimentId;
    private final String testName;
    private final long variantId;
    private final String variantName;
    private final int cycle;
    private final int phase;
    private final Long lastParticipation;
    private final Map<String, VariantValue> values;
    private final List<RuleEntry> rules;

    Experiment(long experimentId, String testName, long variantId, String variantName, int cycle, int phase,
               Long lastParticipation, Map<String, VariantValue> values, List<RuleEntry> rules) {
        this.experimentId = experimentId;
        this.testName = testName;
        this.variantId = variantId;
        this.variantName = variantName;
        this.cycle = cycle;
        this.phase = phase;
        this.lastParticipation = lastParticipation;
        // The values map is wrapped as unmodifiable, not copied, so changes to the map the caller
        // passed in still show through.
        this.values = Collections.unmodifiableMap(values);
        // Null rules means no targeting at all, so matches returns true.
        this.rules = rules == null ? Collections.<RuleEntry>emptyList() : rules;
    }

    long getExperimentId() { return experimentId; }
    String getTestName() { return testName; }
    long getVariantId() { return variantId; }
    String getVariantName() { return variantName; }
    int getCycle() { return cycle; }
    int getPhase() { return phase; }
    Long getLastParticipation() { return lastParticipation; }
    Map<String, VariantValue> getValues() { return values; }

    /** True when every targeting rule holds for the context; a rule that cannot decide does not hold. */
    boolean matches(FilterState context) {
        for (RuleEntry rule : rules) {
            Boolean result = rule.evaluate(context);
            // A null result counts as a failure. For example, rules yielding true and then null
            // stop at the second rule, and matches returns false.
            if (result == null || !result) return false;
        }
        return true;
    }
}
