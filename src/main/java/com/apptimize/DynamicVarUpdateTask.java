/*
 * Runnable that carries a dynamic variable and its new value and, when run, hands a
 * VarUpdateCallback over itself to TaskDispatcher.executeSerialized.
 */
package com.apptimize;

final class DynamicVarUpdateTask implements Runnable {

    DynamicVarUpdateTask(ApptimizeVar var, Object value) {
        dynVar = var;
        this.value = value;
    }

    @Override
    public void run() {
        TaskDispatcher.executeSerialized(new VarUpdateCallback(this));
    }

    final ApptimizeVar dynVar;
    final Object value;
}
