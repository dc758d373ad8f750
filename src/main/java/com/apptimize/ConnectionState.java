/*
 * Static volatile flag shared by every thread: markReady sets it, clear resets it.
 */
package com.apptimize;

/**
 * Whether the server has said that the live channel is ready for events.
 */
class ConnectionState {
    private static volatile boolean ready;

    static void markReady() {
        ready = true;
    }

    static void clear() {
        ready = false;
    }

    static boolean isReady() {
        return ready;
    }
}
