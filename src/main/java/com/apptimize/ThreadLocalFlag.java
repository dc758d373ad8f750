/*
 * A per-thread boolean flag that reads false on every thread until that thread sets it.
 */
package com.apptimize;

class ThreadLocalFlag extends ThreadLocal<Boolean> {
    final ApptimizeConfig owner;

    ThreadLocalFlag(ApptimizeConfig owner) {
        this.owner = owner;
    }

    @Override
    protected Boolean initialValue() {
        return false;
    }
}
