/*
 * A runnable that writes one entry in the shared overrides map, keyed by the task's variable; a
 * later run for the same variable replaces the value.
 */
package com.apptimize;

// Sets the value that a dynamic variable takes while the mode is on
final class VarUpdateCallback implements Runnable {
    final DynamicVarUpdateTask owner;

    VarUpdateCallback(DynamicVarUpdateTask owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        Apptimize.overrides.put(owner.dynVar, owner.value);
    }
}
