/*
 * Runnable that runs whatever runnable the given SafeRunnable holds, read at run time rather than
 * at construction.
 */
package com.apptimize;

class RunnableDelegate implements Runnable {

    final SafeRunnable owner;

    RunnableDelegate(SafeRunnable owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.runnable.run();
    }
}
