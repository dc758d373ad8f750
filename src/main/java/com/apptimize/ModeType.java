/*
 * Names two modes, with no data or behaviour of their own.
 */
package com.apptimize;

enum ModeType {
    ENABLED, DEFAULT
}
