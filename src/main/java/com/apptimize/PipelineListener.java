/*
 * Passes each notice of applied metadata, with its analytics flag and counter snapshot, straight
 * to the manager's finishRefresh.
 */
package com.apptimize;

/**
 * Told by the pipeline that new metadata was applied; finishes the manager's refresh.
 */
class PipelineListener {
    final ExperimentManager manager;

    PipelineListener(ExperimentManager manager) {
        this.manager = manager;
    }

    void onApplied(boolean isAnalytics, CounterSnapshot counts) {
        manager.finishRefresh(isAnalytics, counts);
    }
}
