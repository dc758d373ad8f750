/*
 * One global switch for verbose logging, false until it is set.
 */
package com.apptimize;

class DebugSettings {
    static boolean verboseLogging;
}
