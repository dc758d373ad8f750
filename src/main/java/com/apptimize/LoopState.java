/*
 * Holds two process-wide static ints, both zero by default.
 */
package com.apptimize;

class LoopState {
    static int flag;
    static int mode;
}
