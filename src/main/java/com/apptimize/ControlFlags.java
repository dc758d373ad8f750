/*
 * Static fields with no logic here; each starts at zero or false.
 */
package com.apptimize;

class ControlFlags {
    static int loopFlag;
    static int loopGuard;
    static int loopMode;
    static boolean shortCircuit;
}
