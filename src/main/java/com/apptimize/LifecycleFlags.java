/*
 * Holds one process-wide static boolean, false until some code sets it.
 */
package com.apptimize;

class LifecycleFlags {
    static boolean enabled;
}
