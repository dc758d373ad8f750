/*
 * Immutable snapshot: it copies the maps and wraps the copies, so later changes to the source maps
 * never show in it.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The metrics and enrollment counts of a MetricStore at one moment, with its change count.
 */
class CounterSnapshot {
    private final long count;
    private final Map<String, Double> metrics;
    private final Map<Long, Long> counts;

    CounterSnapshot(long count, Map<String, Double> metrics, Map<Long, Long> counts) {
        this.count = count;
        // These are copies, not views; callers cannot change a snapshot's maps.
        this.metrics = Collections.unmodifiableMap(new HashMap<String, Double>(metrics));
        this.counts = Collections.unmodifiableMap(new HashMap<Long, Long>(counts));
    }

    long getCount() { return count; }
    Map<String, Double> getMetrics() { return metrics; }
    Map<Long, Long> getCounts() { return counts; }
}
