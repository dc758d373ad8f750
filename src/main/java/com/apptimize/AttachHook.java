/*
 * After a hooked attach call returns, tells the LifecycleHookManager which activity the receiving
 * fragment was attached to, taking the activity from the first argument.
 */
package com.apptimize;

import android.app.Activity;

import java.lang.reflect.Method;

class AttachHook extends MethodListener {
    final LifecycleHookManager manager;

    AttachHook(LifecycleHookManager manager) {
        this.manager = manager;
    }

    @Override
    public void afterCall(Method method, Object fragment, Object[] args, Object result) {
        LifecycleHookManager.notifyActivity(manager, fragment, (Activity) args[0]);
    }
}
