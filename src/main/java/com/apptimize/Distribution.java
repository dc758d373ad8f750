/*
 * Renders the core's experiments data with String.valueOf, or returns null when there is no core.
 */
package com.apptimize;

// The experiments' data, as text
final class Distribution {
    private Distribution() {
    }

    static String ratiosToString() {
        return Apptimize.core == null ? null : String.valueOf(Apptimize.core.getExperimentsData());
    }
}
