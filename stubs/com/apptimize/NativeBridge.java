package com.apptimize;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the native method-hooking library, which can't be had: a JVM cannot patch method
 * entry points, so nothing is hooked for real. It keeps what the Java side registers (ClassProbe
 * loads it by name and runs initNative, EventGate registers methods and toggles them), and call()
 * does what the native trampoline does when a hooked method is called: it hands the call to the
 * callback that initNative named (Invoker.invoke), or runs the method plainly when it is not hooked.
 */
public class NativeBridge implements MethodHook {
    private static final Map<Method, Integer> hooked = new ConcurrentHashMap<>();
    private static volatile Method callback;
    private static volatile boolean enabled = true;

    public static Boolean initNative(int sdk, long libArtStart, String callbackClass, String callbackMethod,
                                     Object logger, String loggerClass, String loggerMethod, int targetSdk,
                                     int offsetsSdkLevel, int top, int left, int bottom, int right, boolean qaLogs) {
        try {
            callback = Class.forName(callbackClass).getMethod(callbackMethod, Object.class, Long.TYPE,
                    Object.class, Object.class, Object.class, Object.class, Object.class, Object.class, Object.class, Object.class);
            return true;
        } catch (ReflectiveOperationException e) {
            return false;
        }
    }

    @Override
    public boolean onToggle(boolean on) {
        boolean previous = enabled;
        enabled = on;
        return previous;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void register(Method method, int id, boolean on) {
        if (on) {
            hooked.put(method, id);
        } else {
            hooked.remove(method);
        }
    }

    public static boolean isHooked(Method method) {
        return hooked.containsKey(method);
    }

    /** A call of a method as the hooked process makes it. */
    public static Object call(Method method, Object target, Object... args) throws Exception {
        Integer id = hooked.get(method);
        try {
            if (id == null || !enabled || callback == null) {
                return method.invoke(target, args);
            }
            return callback.invoke(null, target, (long) id, at(args, 0), at(args, 1), at(args, 2), at(args, 3),
                    at(args, 4), at(args, 5), at(args, 6), at(args, 7));
        } catch (InvocationTargetException e) {
            throw (Exception) e.getCause();
        }
    }

    private static Object at(Object[] args, int i) {
        return i < args.length ? args[i] : null;
    }
}
