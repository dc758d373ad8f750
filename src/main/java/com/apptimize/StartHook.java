/*
 * After the hooked method returns, passes its receiver object to the manager's dispatchStart. The
 * arguments and result are ignored.
 */
package com.apptimize;

import java.lang.reflect.Method;

class StartHook extends MethodListener {
    final LifecycleHookManager manager;

    StartHook(LifecycleHookManager manager) {
        this.manager = manager;
    }

    @Override
    public void afterCall(Method method, Object fragment, Object[] args, Object result) {
        manager.dispatchStart(fragment);
    }
}
