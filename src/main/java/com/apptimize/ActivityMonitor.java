/*
 * Declares the single way to add a LifecycleCallbacks listener to an implementation.
 */
package com.apptimize;

interface ActivityMonitor {
    void addListener(LifecycleCallbacks listener);
}
