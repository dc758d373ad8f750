/*
 * Does not count on its own thread; it queues a MetricLogRunnable for this metric on
 * TaskDispatcher's serialized executor.
 */
package com.apptimize;

// Counts one occurrence of a metric
final class MetricTracker implements Runnable {
    final String metricName;

    MetricTracker(String metricName) {
        this.metricName = metricName;
    }

    @Override
    public void run() {
        TaskDispatcher.executeSerialized(new MetricLogRunnable(this));
    }
}
