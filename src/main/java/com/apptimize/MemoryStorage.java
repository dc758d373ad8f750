/*
 * Implements Storage's open and close as lock and unlock of one in-process ReentrantLock.
 */
package com.apptimize;

import java.util.concurrent.locks.ReentrantLock;

/**
 * Storage guard that locks within this process only.
 */
class MemoryStorage implements Storage {
    private final ReentrantLock lock = new ReentrantLock();

    @Override
    public void open() {
        // The same thread may open again while it holds the lock, but must close once per open;
        // closing from a thread that does not hold it throws IllegalMonitorStateException.
        lock.lock();
    }

    @Override
    public void close() {
        lock.unlock();
    }
}
