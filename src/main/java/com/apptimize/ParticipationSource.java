/*
 * Five sources, with no data or behaviour of their own.
 */
package com.apptimize;

// The call that reads or updates the experiments
enum ParticipationSource {
    VARIABLE, TEST, DATA, SYNC, OPTIONS
}
