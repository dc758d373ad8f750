/*
 * Carries one metadata update into a StateSyncer when run. run skips the update when the current
 * snapshot's experiment priority is above this update's sequence number and the snapshot's app
 * name equals the default string. Otherwise it stores the new MetaMetaData in the syncer's current
 * store, then has the syncer process the session with the filter state relabeled to this sequence
 * number.
 */
package com.apptimize;

import java.util.Set;

class MetaDataUpdateRunnable implements Runnable {
    final FilterState filterState;
    final MetaMetaData newMetaMetaData;
    final Segment newMetaData;
    final PreviousResults previousResults;
    final int sequenceNumber;
    final StateSyncer syncer;
    final Set variantsForced;

    MetaDataUpdateRunnable(StateSyncer stateSyncer, int sequenceNumber, MetaMetaData metaMetaData, Segment segment, PreviousResults previousResults, Set variantsForced, FilterState filterState) {
        this.syncer = stateSyncer;
        this.sequenceNumber = sequenceNumber;
        this.newMetaMetaData = metaMetaData;
        this.newMetaData = segment;
        this.previousResults = previousResults;
        this.variantsForced = variantsForced;
        this.filterState = filterState;
    }

    @Override // java.lang.Runnable
    public void run() {
        MetaMetaData currentSnapshot = this.syncer.getCurrentSnapshot();
        // With priority 7 and the default app name, sequence 5 returns here while sequence 7
        // proceeds, since the comparison is strict; a null snapshot or null app name also
        // proceeds.
        if (currentSnapshot != null && currentSnapshot.getExperiment().getPriority() > this.sequenceNumber && currentSnapshot.getAppName() != null && CommonUtils.getDefaultString().equals(currentSnapshot.getAppName())) {
            return;
        }
        // The store is updated before processSession runs, so that call already finds the new
        // MetaMetaData in place.
        this.syncer.currentStore.setMetaMetaData(this.newMetaMetaData);
        this.syncer.processSession(this.newMetaData, this.previousResults, this.newMetaMetaData, this.variantsForced, this.filterState.withLevel(this.sequenceNumber));
    }
}
