/*
 * Holds an experiment name and variation method name and, when run, passes an ExperimentAction
 * through TaskDispatcher.executeSerialized.
 */
package com.apptimize;

final class ExperimentTask implements Runnable {
    final String experimentName;
    final String variationMethodName;

    ExperimentTask(String experimentName, String variationMethodName) {
        this.experimentName = experimentName;
        this.variationMethodName = variationMethodName;
    }

    @Override
    public void run() {
        TaskDispatcher.executeSerialized(new ExperimentAction(this));
    }
}
