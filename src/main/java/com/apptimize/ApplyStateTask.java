/*
 * Packages one StateSyncer.applyToCurrent call together with all its arguments, so it can be run
 * later as a Runnable and then report completion through the callback.
 */
package com.apptimize;

import java.util.Set;

class ApplyStateTask implements Runnable {
    final StateSyncer syncer;
    final BaseExperiment destination;
    final PreviousResults previous;
    final MetaMetaData snapshot;
    final Set<Long> inclusions;
    final FilterState options;
    final Runnable callback;

    ApplyStateTask(StateSyncer syncer, BaseExperiment destination, PreviousResults previous, MetaMetaData snapshot,
                   Set<Long> inclusions, FilterState options, Runnable callback) {
        this.syncer = syncer;
        this.destination = destination;
        this.previous = previous;
        this.snapshot = snapshot;
        this.inclusions = inclusions;
        this.options = options;
        this.callback = callback;
    }

    @Override
    public void run() {
        syncer.applyToCurrent(destination, previous, snapshot, inclusions, options);
        // The callback runs only after applyToCurrent returns; if that call throws, the callback
        // is not run.
        callback.run();
    }
}
