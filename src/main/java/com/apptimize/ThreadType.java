/*
 * An enum with a single constant, STATE, the only thread kind a caller can name.
 */
package com.apptimize;

/**
 * The threads a session runs posted work on.
 */
enum ThreadType {
    STATE
}
