package com.apptimize;

/**
 * Does nothing.
 */
/*package*/ final class NoOpRunnable implements Runnable {
    @Override
    public void run() {}
}
