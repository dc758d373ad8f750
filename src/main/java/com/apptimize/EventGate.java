/*
 * Keeps, for each hooked Method, a list of listeners, and runs hooked methods on behalf of the
 * native side. The first listener added for a method creates its list and registers the method
 * with the installed MethodHook, so nothing can be added until install has supplied a hook.
 * invokeHooked calls the real method by reflection and then notifies its listeners, skipping them
 * when the CallerChecker reports the same method already on the stack. The tracking flag is global
 * state that other code reads through isTracking.
 */
package com.apptimize;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Java side of the method hooks: the listeners of each hooked method, told when the native
 * trampoline (through Invoker) runs a hooked method.
 */
public class EventGate {
    static final String TAG = EventGate.class.getSimpleName();

    private static volatile MethodHook hook;
    private static volatile boolean tracking;
    static volatile CallerChecker callerChecker;
    /**
     * The lists are CopyOnWriteArrayLists, so invokeHooked can iterate them while add appends. The
     * map is concurrent so that lookups need no lock.
     */
    private static final Map<Method, List<MethodListener>> listeners = new ConcurrentHashMap<>();

    static void install(MethodHook methodHook) {
        hook = methodHook;
    }

    static boolean canProceed() {
        return hook != null;
    }

    /** Hooked view changes in a screen without a component bind that screen. */
    static void startTracking() {
        tracking = true;
    }

    static void stopTracking() {
        tracking = false;
    }

    static boolean isTracking() {
        return tracking;
    }

    /** Adds the listener unless one of its class is there; warns when hooking is not available. */
    static void addListenerIfAbsent(Method method, MethodListener listener) {
        if (!canProceed()) {
            Log2.warning(TAG, method.getName());
            return;
        }
        add(method, listener, true);
    }

    /** Adds the listener unless one of its class is there, when hooking is available. */
    static void addListenerIfAbsentEnabled(Method method, MethodListener listener) {
        if (canProceed()) {
            add(method, listener, true);
        }
    }

    /** Adds the listener when hooking is available. */
    static void addListenerIfEnabled(Method method, MethodListener listener) {
        if (canProceed()) {
            add(method, listener, false);
        }
    }

    private static synchronized void add(Method method, MethodListener listener, boolean ifAbsent) {
        List<MethodListener> list = listeners.get(method);
        // The hook registration happens only when a method's list is first created, so each method
        // is registered once.
        if (list == null) {
            list = new CopyOnWriteArrayList<>();
            listeners.put(method, list);
            hook.register(method, (int) ClassProbe.register(method), true);
        }
        if (ifAbsent) {
            for (MethodListener existing : list) {
                // Duplicates are judged by exact class: two instances of one listener class count
                // as one, while a subclass is still added.
                if (existing.getClass() == listener.getClass()) {
                    return;
                }
            }
        }
        list.add(listener);
    }

    static List<MethodListener> getListeners(Method method) {
        List<MethodListener> list = listeners.get(method);
        return list == null ? java.util.Collections.<MethodListener>emptyList() : list;
    }

    /**
     * Runs a hooked method for the trampoline, then tells its listeners, unless the call is nested
     * in a call of the same method.
     */
    static Object invokeHooked(Object target, Method method, Object arg1, Object arg2, Object arg3,
                               Object arg4, Object arg5, Object arg6, Object arg7, Object arg8) {
        // The trampoline always passes eight slots, and copyOf trims them to the method's arity.
        // For example, a two-parameter method gets {arg1, arg2}, and a method with no parameters
        // gets an empty array.
        Object[] args = Arrays.copyOf(new Object[]{arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8}, method.getParameterTypes().length);
        // The nesting check runs before the call, so it sees the caller's stack rather than frames
        // pushed by the method itself.
        boolean nested = callerChecker != null && callerChecker.isOnStack(method);
        Object result;
        try {
            method.setAccessible(true);
            result = method.invoke(target, args);
        } catch (IllegalAccessException e) {
            throw new ApptimizeRuntimeException(e);
        } catch (InvocationTargetException e) {
            // The method's own exception is rethrown unwrapped, checked or not, so callers see
            // exactly what the method threw.
            throw sneakyThrow(e.getCause());
        }
        if (!nested) {
            for (MethodListener listener : getListeners(method)) {
                try {
                    // Each listener sees the real arguments and the result. A RuntimeException
                    // from one listener is logged, and the others still run.
                    listener.afterCall(method, target, args, result);
                } catch (RuntimeException e) {
                    Log2.error(TAG, method.getName(), e);
                }
            }
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
