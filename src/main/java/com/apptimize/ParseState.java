/*
 * Holds a single static int, zero until something assigns it.
 */
package com.apptimize;

class ParseState {
    static int flag;
}
