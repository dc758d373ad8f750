/*
 * Holds a metric name and value and, when run, passes itself to a MetricTrackingTask through
 * TaskDispatcher.executeSerialized.
 */
package com.apptimize;

final class DeferredMetricTask implements Runnable {

    final String metricName;
    final double value;

    DeferredMetricTask(String metricName, double value) {
        this.metricName = metricName;
        this.value = value;
    }

    @Override
    public void run() {
        TaskDispatcher.executeSerialized(new MetricTrackingTask(
                this));
    }
}
