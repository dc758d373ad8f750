package com.apptimize;

import java.lang.reflect.Method;

class CreateHook extends MethodListener {
    final LifecycleHookManager manager;

    CreateHook(LifecycleHookManager manager) {
        this.manager = manager;
    }

    @Override
    public void afterCall(Method method, Object object, Object[] args, Object result) {
        manager.hookInflater(object);
        LifecycleHookManager.notifyCreate(manager, object);
    }
}
