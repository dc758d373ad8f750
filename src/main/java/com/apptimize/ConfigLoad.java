/*
 * Hands a result holder to SnapshotTask and returns whatever the task put in it by the time
 * executeSerialized returns, or null if it put nothing.
 */
package com.apptimize;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

// Reads the state syncer's current snapshot under the library lock
final class ConfigLoad implements Supplier<Map<?, ?>> {
    final ApptimizeOptions options;

    ConfigLoad(ApptimizeOptions options) {
        this.options = options;
    }

    @Override
    public Map<?, ?> get() {
        AtomicReference ret = new AtomicReference(null);
        TaskDispatcher.executeSerialized(new SnapshotTask(this, ret));
        return (Map<?, ?>) ret.get();
    }
}
