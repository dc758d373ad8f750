/*
 * A fixed-capacity circular buffer that keeps the latest items and overwrites the oldest once
 * full. add writes at writeIndex and wraps it to zero. snapshot returns the items oldest first,
 * and drain snapshots and then resets. The public methods lock on the buffer instance.
 */
package com.apptimize;

import java.util.ArrayList;

public class RingBuffer<T> {
    private Object[] buffer;
    private int writeIndex = 0;
    private boolean full = false;

    public RingBuffer(int size) {
        // The size must be positive; with zero, the first add throws
        // ArrayIndexOutOfBoundsException.
        buffer = new Object[size];
    }

    public synchronized void add(T item) {
        buffer[writeIndex++] = item;
        if (writeIndex == buffer.length) {
            full = true;
            writeIndex = 0;
        }
    }

    public synchronized ArrayList<T> snapshot() {
        ArrayList<T> result = new ArrayList<T>();

        // Example with capacity 4 and five adds: the array holds e,b,c,d and writeIndex is 1. The
        // loop reads b, c and d, wraps to 0 and stops, and the last line adds e.
        if (full && writeIndex != 0) {
            int readIndex = writeIndex;

            //Snapshot starts from the readIndex which is just ahead of the writeIndex rolling over all the way
            //till the element just behind writeIndex
            while (readIndex != (writeIndex - 1)) {
                if (readIndex == buffer.length) {
                    readIndex = 0;
                    if (readIndex == (writeIndex - 1)) {
                        break;
                    }
                }
                result.add((T) buffer[readIndex++]);
            }
            //Finally add the element behind writeIndex
            result.add((T) buffer[writeIndex - 1]);
        } else {
            // Either not yet wrapped, or wrapped exactly back to zero; in both cases the array
            // order is already oldest first.
            int stopIndex = full ? buffer.length : writeIndex;
            for (int i = 0; i != stopIndex; ++i) {
                result.add((T) buffer[i]);
            }
        }

        return result;
    }

    private synchronized void reset() {
        // The old slots are not cleared; writeIndex and full hide them until later adds overwrite
        // them.
        writeIndex = 0;
        full = false;
    }

    public synchronized ArrayList<T> drain() {
        ArrayList<T> result = snapshot();
        reset();
        return result;
    }
}
