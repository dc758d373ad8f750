/*
 * Adds AppStateListeners and reports whether the app is currently in the background.
 */
package com.apptimize;

interface AppStateTracker {
    void addListener(AppStateListener listener);

    boolean isInBackground();
}
