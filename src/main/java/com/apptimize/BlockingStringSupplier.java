/*
 * Returns the distribution ratios as a string by running Distribution.ratiosToString through
 * TaskDispatcher.executeSerialized and reading the value it stored in an AtomicReference.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

final class BlockingStringSupplier implements Supplier<String> {
    @Override
    public String get() {
        final AtomicReference<String> ratios = new AtomicReference<>(null);
        TaskDispatcher.executeSerialized(new Runnable() {
            @Override
            public void run() {
                ratios.set(Distribution.ratiosToString());
            }
        });
        // If executeSerialized returns before the task has run, this returns null, the reference's
        // initial value.
        return ratios.get();
    }
}
