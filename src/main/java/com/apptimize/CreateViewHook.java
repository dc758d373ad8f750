package com.apptimize;

import android.view.View;

import java.lang.reflect.Method;

class CreateViewHook extends MethodListener {
    final LifecycleHookManager manager;

    CreateViewHook(LifecycleHookManager manager) {
        this.manager = manager;
    }

    @Override
    public void onVariantAssigned(Method method, Object object, Object[] args, Object result) {
        LifecycleHookManager.access$600(manager, object, (View) result);
    }
}
