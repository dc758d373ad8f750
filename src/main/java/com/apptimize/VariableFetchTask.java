/*
 * Supplies a variable by running FetchVariableRunnable through the serialized dispatcher with a
 * shared reference, then returning what that reference holds.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

// Declares a dynamic variable under the library lock
final class VariableFetchTask implements Supplier<ApptimizeVar> {
    final ApptimizeVar apptimizeVar;

    VariableFetchTask(ApptimizeVar apptimizeVar) {
        this.apptimizeVar = apptimizeVar;
    }

    @Override
    public ApptimizeVar get() {
        // The reference starts out holding the variable passed in, so that variable comes back
        // when the runnable sets nothing.
        AtomicReference<ApptimizeVar> ret = new AtomicReference<>(apptimizeVar);
        TaskDispatcher.executeSerialized(new FetchVariableRunnable(this, ret));
        return ret.get();
    }
}
