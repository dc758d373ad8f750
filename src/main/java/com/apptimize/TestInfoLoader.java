/*
 * Supplier that gets the test-info map by running a ReturnValueTask through
 * TaskDispatcher.executeSerialized. It then reads what the task left in a fresh AtomicReference,
 * which is still null if the task stored nothing.
 */
package com.apptimize;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

final class TestInfoLoader implements Supplier<Map<String, ApptimizeTestInfo>> {
    final ApptimizeOptions options;

    TestInfoLoader(ApptimizeOptions options) {
        this.options = options;
    }

    @Override
    public Map<String, ApptimizeTestInfo> get() {
        AtomicReference reference = new AtomicReference<>(null);
        TaskDispatcher.executeSerialized(new ReturnValueTask(this, reference));
        return (Map) reference.get();
    }
}
