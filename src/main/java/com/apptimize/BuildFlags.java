/*
 * Constant false switches; code guarded by them never runs in this build.
 */
package com.apptimize;

/**
 * Switches fixed when the library is built: internal logging and the serialization check are off in a release.
 */
class BuildFlags {
    static final boolean internalLogging = false;
    static final boolean checkSerialization = false;
}
