/*
 * Two calls that bracket a transaction; either one can fail with IOException.
 */
package com.apptimize;

import java.io.IOException;

/**
 * Guards a preference transaction: open() before the reads and writes, close() after them.
 */
interface Storage {
    void open() throws IOException;

    void close() throws IOException;
}
