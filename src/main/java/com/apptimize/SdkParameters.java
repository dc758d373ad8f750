/*
 * Holds one shared static counter that starts at zero.
 */
package com.apptimize;

class SdkParameters {
    static int counter;
}
