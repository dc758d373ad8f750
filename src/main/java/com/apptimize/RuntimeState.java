/*
 * Keeps one volatile flag that any thread can set and both accessors read.
 */
package com.apptimize;

/**
 * Whether the native method hooks are in place; hooked frames then appear in stack traces.
 */
class RuntimeState {
    static volatile boolean armed;

    static boolean isArmed() {
        return armed;
    }

    static boolean hasEntries() {
        return armed;
    }
}
