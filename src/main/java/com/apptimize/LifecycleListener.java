/*
 * Two-callback contract for pause and resume events.
 */
package com.apptimize;

public interface LifecycleListener {
    void onPause();
    void onResume();
}
