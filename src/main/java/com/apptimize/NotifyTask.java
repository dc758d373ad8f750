/*
 * Walks a chain of Dispatcher observers. The head gets the metadata and a new task, built by
 * StateSyncer from the rest of the chain and the callback. The callback runs once the chain runs
 * out.
 */
package com.apptimize;

/**
 * Hands the metadata to each observer in turn, each running the rest at once, then runs the callback.
 */
final class NotifyTask implements Runnable {
    final PreprocessorList<Dispatcher> observers;
    final Runnable completionCallback;
    final BaseExperiment metaData;

    NotifyTask(PreprocessorList<Dispatcher> observers, Runnable completionCallback, BaseExperiment metaData) {
        this.observers = observers;
        this.completionCallback = completionCallback;
        this.metaData = metaData;
    }

    @Override
    public void run() {
        // A null chain means every observer has been reached, or there were none, since
        // PreprocessorList.of gives null for an empty list.
        if (observers == null) {
            completionCallback.run();
            return;
        }
        observers.getDispatcher().executeImmediately(metaData,
                StateSyncer.createNotifyTask(metaData, observers.getPreprocessors(), completionCallback));
    }
}
