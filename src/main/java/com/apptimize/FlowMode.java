/*
 * Holds one package-wide static int, value, which starts at 0.
 */
package com.apptimize;

class FlowMode {
    static int value;
}
