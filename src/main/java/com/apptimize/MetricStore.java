/*
 * Accumulates metric totals and per-experiment enrollment counts under this object's lock. Every
 * mutation bumps count, snapshot packages count with the maps, and markSent records how far
 * sending has progressed.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;

/**
 * The metrics tracked since the start and how often each experiment was enrolled; each change
 * raises the change count, and the count of the last snapshot sent tells whether there is more to send.
 */
class MetricStore {
    private final Map<String, Double> metrics = new HashMap<String, Double>();
    private final Map<Long, Long> counts = new HashMap<Long, Long>();
    private long count;
    private long sentCount;
    private boolean shutdown;

    synchronized CounterSnapshot snapshot() {
        return new CounterSnapshot(count, metrics, counts);
    }

    synchronized long getSentCount() {
        return sentCount;
    }

    /**
     * Replaces both maps but leaves count and sentCount as they were.
     */
    synchronized void restore(Map<String, Double> newMetrics, Map<Long, Long> newCounts) {
        metrics.clear();
        metrics.putAll(newMetrics);
        counts.clear();
        counts.putAll(newCounts);
    }

    synchronized void markEnrolled(long experimentId) {
        // After shutdown, marks and metric updates are dropped; restore and markSent still run.
        if (shutdown) return;
        Long n = counts.get(experimentId);
        // The first enrollment stores 1, and each later one adds 1.
        counts.put(experimentId, n == null ? 1 : n + 1);
        count++;
    }

    synchronized void incrementMetric(String name, double value) {
        if (shutdown) return;
        Double old = metrics.get(name);
        // Adds to the running total, so 2.5 then 1.5 gives 4.0; setMetric replaces the total
        // instead.
        metrics.put(name, old == null ? value : old + value);
        count++;
    }

    synchronized void setMetric(String name, double value) {
        if (shutdown) return;
        metrics.put(name, value);
        count++;
    }

    synchronized void markSent(CounterSnapshot sent) {
        // Math.max keeps sentCount from going back when an older snapshot is reported late: after
        // 7, a report of 5 leaves 7.
        sentCount = Math.max(sentCount, sent.getCount());
    }

    synchronized void shutdown() {
        shutdown = true;
    }
}
