/*
 * Read-only bundle of one configuration version; getExperiment searches the list in order.
 */
package com.apptimize;

import java.util.Collections;
import java.util.List;

/**
 * The experiments of one configuration version and the targets its results are uploaded to.
 */
class ConfigData {
    private final int version;
    private final List<String> uploadTargets;
    private final List<Experiment> experiments;

    ConfigData(int version, List<String> uploadTargets, List<Experiment> experiments) {
        this.version = version;
        // These are unmodifiable views of the caller's lists, so later changes to those lists show
        // through.
        this.uploadTargets = Collections.unmodifiableList(uploadTargets);
        this.experiments = Collections.unmodifiableList(experiments);
    }

    int getVersion() { return version; }
    List<String> getUploadTargets() { return uploadTargets; }
    List<Experiment> getExperiments() { return experiments; }

    Experiment getExperiment(Long id) {
        for (Experiment experiment : experiments) {
            // A null id never matches, so the result is null; otherwise the first experiment with
            // that id wins.
            if (id != null && experiment.getExperimentId() == id) return experiment;
        }
        return null;
    }
}
