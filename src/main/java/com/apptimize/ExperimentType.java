/*
 * Declares PRIMARY before SECONDARY, so PRIMARY has ordinal 0 and SECONDARY ordinal 1.
 */
package com.apptimize;

enum ExperimentType {
    PRIMARY, SECONDARY
}
