/*
 * Both trackers' states share one enum type, so a value from either set is a legal AppState for
 * the other.
 */
package com.apptimize;

/**
 * Where the app stands between foreground and background: ActivityTracker moves through INITIAL, FOREGROUND,
 * BACKGROUND_PENDING and BACKGROUND; ActivityLifecycleTracker through STARTED, STOPPING and STOPPED.
 */
enum AppState {
    INITIAL, FOREGROUND, BACKGROUND_PENDING, BACKGROUND, STARTED, STOPPING, STOPPED
}
