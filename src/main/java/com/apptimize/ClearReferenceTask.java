/*
 * Runnable that clears the checker's cachedStack reference by setting it to null.
 */
package com.apptimize;

class ClearReferenceTask implements Runnable {
    final CallerChecker checker;

    ClearReferenceTask(CallerChecker checker) {
        this.checker = checker;
    }

    @Override
    public void run() {
        checker.cachedStack.set(null);
    }
}
