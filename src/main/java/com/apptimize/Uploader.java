/*
 * Two calls: one sends a checksum alone, and one sends a method name with a checksum and its
 * arguments.
 */
package com.apptimize;

/**
 * Replicates a store to the app's other processes: the calls that changed it and the checksum of its state.
 */
interface Uploader {
    void sync(long checksum);

    void record(String method, long checksum, Object... args);
}
