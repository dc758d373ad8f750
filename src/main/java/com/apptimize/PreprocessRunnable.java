/*
 * Runs the preprocessors for one experiment's metadata on their own dispatcher, giving the
 * completion callback to the dispatch task that StateSyncer.createDispatchTask builds.
 */
package com.apptimize;

final class PreprocessRunnable implements Runnable {
    final PreprocessorList<Dispatcher> preprocessors;
    final Runnable completionCallback;
    final BaseExperiment metaData;

    PreprocessRunnable(PreprocessorList<Dispatcher> preprocessors, Runnable completionCallback, BaseExperiment metaData) {
        super();
        this.preprocessors = preprocessors;
        this.completionCallback = completionCallback;
        this.metaData = metaData;
    }

    @Override
    public void run() {
        // With no preprocessors the callback runs at once, and the method returns there only while
        // RuntimeFlags.guard is zero.
        if(this.preprocessors == null) {
            this.completionCallback.run();
            if(RuntimeFlags.guard == 0) {
                return;
            }
        }

        this.preprocessors.getDispatcher().execute(this.metaData, StateSyncer.createDispatchTask(this.metaData, this.preprocessors.getPreprocessors(), this.completionCallback));
    }
}
