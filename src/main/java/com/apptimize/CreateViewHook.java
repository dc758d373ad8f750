/*
 * Runs after the hooked method returns, passing the method's result to the manager as the
 * fragment's View, which is null when the method returned null.
 */
package com.apptimize;

import android.view.View;

import java.lang.reflect.Method;

class CreateViewHook extends MethodListener {
    final LifecycleHookManager manager;

    CreateViewHook(LifecycleHookManager manager) {
        this.manager = manager;
    }

    @Override
    public void afterCall(Method method, Object fragment, Object[] args, Object result) {
        LifecycleHookManager.notifyView(manager, fragment, (View) result);
    }
}
