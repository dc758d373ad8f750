/*
 * Maps each ApptimizeOptions.LogLevel to an index: the array is sized by the enum's value count
 * and filled by ordinal with VERBOSE 1 through ERROR 5, leaving 0 for any constant not listed.
 * Each assignment is wrapped so that a constant absent at runtime raises a NoSuchFieldError, which
 * is caught and leaves its slot at 0 instead of failing class initialization.
 */
package com.apptimize;

class LogLevelMap {
    static final int[] LOG_LEVEL_INDEX = new int[ApptimizeOptions.LogLevel.values().length];

    static {
        try {
            LOG_LEVEL_INDEX[ApptimizeOptions.LogLevel.VERBOSE.ordinal()] = 1;
        } catch (NoSuchFieldError unused) {
        }
        try {
            LOG_LEVEL_INDEX[ApptimizeOptions.LogLevel.DEBUG.ordinal()] = 2;
        } catch (NoSuchFieldError unused2) {
        }
        try {
            LOG_LEVEL_INDEX[ApptimizeOptions.LogLevel.INFO.ordinal()] = 3;
        } catch (NoSuchFieldError unused3) {
        }
        try {
            LOG_LEVEL_INDEX[ApptimizeOptions.LogLevel.WARNING.ordinal()] = 4;
        } catch (NoSuchFieldError unused4) {
        }
        try {
            LOG_LEVEL_INDEX[ApptimizeOptions.LogLevel.ERROR.ordinal()] = 5;
        } catch (NoSuchFieldError unused5) {
        }
    }
}
