/*
 * Holds two shared static ints, guard and mode, that start at zero.
 */
package com.apptimize;

class RuntimeFlags {
    static int guard;
    static int mode;
}
