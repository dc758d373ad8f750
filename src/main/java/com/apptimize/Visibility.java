/*
 * Four lifecycle stages, declared in order from NONE to RESUMED.
 */
package com.apptimize;

/**
 * The last lifecycle step ActivityTracker passed on, replayed to listeners that register later.
 */
enum Visibility {
    NONE, STARTED, FOREGROUND, RESUMED
}
