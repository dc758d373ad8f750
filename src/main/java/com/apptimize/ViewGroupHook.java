/*
 * A method listener that, after a hooked call returns, hands the receiving view group to the
 * interceptor's config as changed.
 */
package com.apptimize;

import android.view.ViewGroup;

import java.lang.reflect.Method;

class ViewGroupHook extends MethodListener {
    final ViewGroupInterceptor interceptor;

    ViewGroupHook(ViewGroupInterceptor interceptor, EmptyHolder marker) {
        this.interceptor = interceptor;
    }

    @Override
    public void afterCall(Method method, Object object, Object[] args, Object result) {
        // The receiver is cast to ViewGroup, so hooking a method on another class throws
        // ClassCastException here.
        interceptor.config.onChildrenChanged((ViewGroup) object);
    }
}
