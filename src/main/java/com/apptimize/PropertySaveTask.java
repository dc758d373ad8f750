/*
 * Runs the given store's saveProperties on whichever thread runs this task.
 */
package com.apptimize;

class PropertySaveTask implements Runnable {
    final PropertyStore store;

    PropertySaveTask(PropertyStore store) {
        this.store = store;
    }

    @Override
    public void run() {
        store.saveProperties();
    }
}
