/*
 * Looks up a string variable using the owner's name, default value and options, and stores a
 * non-null result in the shared reference.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

// Reads a string variable for its lookup
final class StringLookupTask implements Runnable {
    final StringVariableLookup owner;
    final AtomicReference<String> returnValue;

    StringLookupTask(StringVariableLookup owner, AtomicReference<String> returnValue) {
        this.owner = owner;
        this.returnValue = returnValue;
    }

    @Override
    public void run() {
        String value = Apptimize.getVariableValue(ApptimizeVar.createString(owner.varName, owner.defaultValue), owner.options);
        // A null result leaves whatever the reference held before.
        if (value != null) {
            returnValue.set(value);
        }
    }
}
