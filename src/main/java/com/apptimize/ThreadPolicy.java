/*
 * Holds one process-wide switch, a static flag that defaults to false.
 */
package com.apptimize;

class ThreadPolicy {
    static boolean enforceMainThread;
}
