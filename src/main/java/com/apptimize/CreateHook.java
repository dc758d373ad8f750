/*
 * Runs after the hooked method returns. It hooks the inflater for the fragment, then tells the
 * manager the fragment was created.
 */
package com.apptimize;

import java.lang.reflect.Method;

class CreateHook extends MethodListener {
    final LifecycleHookManager manager;

    CreateHook(LifecycleHookManager manager) {
        this.manager = manager;
    }

    @Override
    public void afterCall(Method method, Object fragment, Object[] args, Object result) {
        manager.hookInflater(fragment);
        LifecycleHookManager.notifyCreate(manager, fragment);
    }
}
