/*
 * Holds one shared static int, branchMode, that starts at zero.
 */
package com.apptimize;

class StateFlags {
    static int branchMode;
}
