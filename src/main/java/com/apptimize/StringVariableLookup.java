/*
 * Supplies a string variable's value by running a serialized lookup task that can overwrite a
 * reference preset to the default.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

final class StringVariableLookup implements Supplier<String> {
    final String defaultValue;
    final String varName;
    final ApptimizeOptions options;

    StringVariableLookup(String defaultValue, String varName, ApptimizeOptions options) {
        this.defaultValue = defaultValue;
        this.varName = varName;
        this.options = options;
    }

    @Override
    public String get() {
        // The reference starts at the default and is read right after executeSerialized returns.
        // The default is returned unless the task has set the reference by then.
        AtomicReference<String> ret = new AtomicReference<String>(defaultValue);
        TaskDispatcher.executeSerialized(new StringLookupTask(this, ret));
        return ret.get();
    }
}
