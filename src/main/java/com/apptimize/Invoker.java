/*
 * Single static entry point. It turns a numeric class id into a class via ClassProbe.lookup, then
 * forwards the target and eight arguments to EventGate.invokeHooked, returning its result.
 */
package com.apptimize;

public class Invoker {
    public static Object invoke(
            Object target, long classId,
            Object arg1, Object arg2, Object arg3,
            Object arg4, Object arg5, Object arg6,
            Object arg7, Object arg8
    ) {
        return EventGate.invokeHooked(target, ClassProbe.lookup(classId), arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8);
    }
}
