/*
 * Supplies an integer variable's value by running a serialized task that writes into a holder set
 * to the default beforehand.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicInteger;

// Reads an integer variable under the library lock
final class IntegerVarFetcher implements Supplier<Integer> {
    final String varName;
    final int defaultValue;
    final ApptimizeOptions options;

    IntegerVarFetcher(String varName, int defaultValue, ApptimizeOptions options) {
        this.varName = varName;
        this.defaultValue = defaultValue;
        this.options = options;
    }

    @Override
    public Integer get() {
        // Starts at the default, so if the task never writes to it the caller gets defaultValue.
        // The value is read right after executeSerialized returns.
        AtomicInteger ret = new AtomicInteger(defaultValue);
        TaskDispatcher.executeSerialized(new IntegerVarFetchTask(this, ret));
        return ret.get();
    }
}
