/*
 * Method listener that forwards the receiver of each observed call to the manager's stop dispatch,
 * ignoring its arguments and result.
 */
package com.apptimize;

import java.lang.reflect.Method;

class StopHook extends MethodListener {
    final LifecycleHookManager manager;

    StopHook(LifecycleHookManager manager) {
        this.manager = manager;
    }

    @Override
    public void afterCall(Method method, Object fragment, Object[] args, Object result) {
        // The receiver is passed on unchecked, even when it is null.
        manager.dispatchStop(fragment);
    }
}
