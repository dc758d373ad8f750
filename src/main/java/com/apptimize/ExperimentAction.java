/*
 * Puts the owner's variation method name into the global experiment cache under the experiment's
 * name.
 */
package com.apptimize;

// Sets the variant method that a code-block test runs while the mode is on
final class ExperimentAction implements Runnable {
    final ExperimentTask owner;

    ExperimentAction(ExperimentTask owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        Apptimize.experimentCache.put(owner.experimentName, owner.variationMethodName);
    }
}
