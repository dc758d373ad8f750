/*
 * Saves ExperimentStore's last version under TAG plus ".lastVersion", and writes a restored value
 * back into the store.
 */
package com.apptimize;

/**
 * Keeps the version of the last results ExperimentStore applied.
 */
class LastVersionListener extends PropertyHandler<Long> {
    final ExperimentStore store;

    LastVersionListener(ExperimentStore store) {
        this.store = store;
    }

    @Override
    String getKey() {
        return ExperimentStore.TAG + ".lastVersion";
    }

    @Override
    Object getValue() {
        return store.getLastVersion();
    }

    @Override
    void apply(Long value) {
        synchronized (store) {
            // When nothing was saved, the version restores as -1; the write holds the store's lock
            // so it does not interleave with the store's other synchronized work.
            store.lastVersion = value != null ? value : -1;
        }
    }
}
