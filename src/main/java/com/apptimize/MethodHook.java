/*
 * Declares a hook on reflected methods that can be toggled, queried for whether it is on, and
 * registered with a method, an id and a flag.
 */
package com.apptimize;

import java.lang.reflect.Method;

public interface MethodHook {
    boolean onToggle(boolean z);

    boolean isEnabled();

    void register(Method method, int methodId, boolean z);
}
