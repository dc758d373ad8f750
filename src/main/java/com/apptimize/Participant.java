/*
 * Wraps a registered object and the methods it can be called through by name, and caches a
 * checksum of its state. invoke looks a name up and calls the method reflectively, logging instead
 * of throwing when the call fails. The EnvironmentCache is fed by hash with no event, so it holds
 * the current checksum.
 */
package com.apptimize;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

/**
 * A store registered with Config: its named methods, the checksum of its state and the last checksum read.
 */
public class Participant {
    private static final String TAG = Participant.class.getSimpleName();
    private final Object target;
    private final Map<String, Method> methods;
    private final EnvironmentCache cache;

    Participant(Object target, Map<String, Method> methods) {
        this.target = target;
        this.methods = methods;
        this.cache = new EnvironmentCache(new Supplier<Long>() {
            @Override
            public Long get() {
                return hash(null, null);
            }
        });
    }

    void invoke(String name, Object[] args) {
        Method method = methods.get(name);
        // An unknown name is ignored without logging.
        if (method == null) {
            return;
        }
        try {
            // Makes private methods callable as well.
            method.setAccessible(true);
            method.invoke(target, args);
        } catch (IllegalAccessException e) {
            Log2.warning(TAG, name, e);
        } catch (InvocationTargetException e) {
            // Logs the exception thrown by the called method itself, not the reflective wrapper
            // around it.
            Log2.warning(TAG, name, e.getCause());
        }
    }

    // The checksum of the store's state once the event (name, args) has been applied.
    public long hash(String name, Object[] args) {
        // The name and args are not used; any target other than a ReplicatedStore always gives 0.
        return target instanceof ReplicatedStore ? ((ReplicatedStore) target).computeChecksum() : 0L;
    }

    public EnvironmentCache cache() {
        return cache;
    }
}
