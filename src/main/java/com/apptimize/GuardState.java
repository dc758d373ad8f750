/*
 * Holds one package-wide static int, mode, which starts at 0.
 */
package com.apptimize;

class GuardState {
    static int mode;
}
