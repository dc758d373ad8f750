/*
 * Holds one process-wide static boolean, false by default.
 */
package com.apptimize;

class LoopSwitch {
    static boolean active;
}
