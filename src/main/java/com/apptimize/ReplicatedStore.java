package com.apptimize;

/**
 * A store whose state is kept through a PropertyStore and replicated to the app's other processes.
 */
interface ReplicatedStore {
    /** Checksum of the state, compared between processes. */
    long computeChecksum();

    /** Loads the state from storage. */
    void startListening();

    /** Schedules a save of the state. */
    void flush();

    /** Sends the checksum of the state to the other processes. */
    void sync();
}
