/*
 * Captures the arguments of one trackEvent call so the manager can run it later as a Runnable. The
 * metadata, destination, metric name and legacy flag are passed through unchanged.
 */
package com.apptimize;

/**
 * Applies metadata handed to the manager on its own queue.
 */
class EventTrackTask implements Runnable {
    final ExperimentManager manager;
    final BaseExperiment metadata;
    final String destination;
    final String metricName;
    final boolean legacyApi;

    EventTrackTask(ExperimentManager manager, BaseExperiment metadata, String destination, String metricName, boolean legacyApi) {
        this.manager = manager;
        this.metadata = metadata;
        this.destination = destination;
        this.metricName = metricName;
        this.legacyApi = legacyApi;
    }

    @Override
    public void run() {
        manager.trackEvent(metadata, destination, metricName, legacyApi);
    }
}
