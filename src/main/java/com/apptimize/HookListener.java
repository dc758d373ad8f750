/*
 * After each call of a hooked method, passes the key, the setter and the target object to the
 * ValueHook; the call's arguments and result are ignored.
 */
package com.apptimize;

import java.lang.reflect.Method;

class HookListener extends MethodListener {
    final ValueHook hook;
    final ResolverKey<?, ?, ?> key;
    final Method setter;

    HookListener(ValueHook hook, ResolverKey<?, ?, ?> key, Method setter) {
        this.hook = hook;
        this.key = key;
        this.setter = setter;
    }

    @Override
    public void afterCall(Method method, Object object, Object[] args, Object result) {
        hook.onValueSet(key, setter, object);
    }
}
