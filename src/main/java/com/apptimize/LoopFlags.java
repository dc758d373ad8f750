/*
 * Holds one process-wide static boolean, false by default.
 */
package com.apptimize;

class LoopFlags {
    static boolean singleShot;
}
