/*
 * Holds a single package-wide static int, flowFlag, which starts at 0.
 */
package com.apptimize;

class ExperimentRecord {
    static int flowFlag;
}
