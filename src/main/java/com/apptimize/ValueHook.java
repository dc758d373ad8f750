/*
 * One callback, given the resolver key, the setter method and the view involved in each hooked
 * set.
 */
package com.apptimize;

import java.lang.reflect.Method;

/**
 * Told when the app has called the hooked setter of a property on a view.
 */
interface ValueHook {
    void onValueSet(ResolverKey<?, ?, ?> key, Method setter, Object view);
}
