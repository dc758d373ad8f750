/*
 * Keeps a registry of resolver keys grouped by their host value class name, then by key name.
 * register files a key and logs an error for Drawable or ViewValue scopes whose name fails
 * validation. registerAndBind also binds the host's method through the hook set by setHook, so the
 * hook must be set first. find and getViewData walk a class and its superclasses, so keys
 * registered on a superclass apply to subclasses.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;
import android.view.View;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ValueResolver {
    public static final String TAG = ValueResolver.class.getSimpleName();

    /**
     * The outer key is a Class.getName result and the inner key is the resolver key's name;
     * register creates each inner map on first use.
     */
    private final Map<String, Map<String,ResolverKey<?,?,?>>> registry = new HashMap<String, Map<String,ResolverKey<?,?,?>>>();
    /**
     * Null until setHook is called; while null, bindMethod binds nothing and only logs an error.
     */
    private ValueHook hook;

    private static final String[] messages = {
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
    };

    // Decodes an XOR-masked literal
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int index = 0;
        while (index < chars.length) {
            int mask;
            switch (index % 5) {
                case 0:
                    mask = 109;
                    break;
                case 1:
                    mask = 78;
                    break;
                case 2:
                    mask = 76;
                    break;
                case 3:
                    mask = 6;
                    break;
                default:
                    mask = 115;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
            index++;
        }
        return new String(chars).intern();
    }

    /**
     * Only logs; the key is registered either way. The check covers scopes of type Drawable,
     * ViewValue or a subclass of either.
     */
    private static void warnIfUnbound(ResolverKey<?,?,?> key) {
        Class<?> scope = key.getScope().getType();
        if((Drawable.class.isAssignableFrom(scope) || ViewValue.class.isAssignableFrom(scope))
                && !KeyValidator.isValid(key.getName())) {
            Log2.error(TAG, messages[0] + key.getName() + messages[1]);
        }
    }

    /**
     * Register the given key under the class of its host
     * @return the given key, for convenience
     */
    public ResolverKey register(ResolverKey<?,?,?> key) {
        int flow = FlowControl.counter;
        final String klassName = key.getHost().getValueClass().getName();
        warnIfUnbound(key);
        // The first key for a class creates its bucket, and a later key with the same name
        // replaces the earlier one.
        if(!registry.containsKey(klassName)) {
            registry.put(klassName, new HashMap<String, ResolverKey<?,?,?>>());
        }
        registry.get(klassName).put(key.getName(), key);
        if (Log2.flowFlag != 0) {
            flow++;
            FlowControl.counter = flow;
        }
        return key;
    }


    private void bindMethod(final ResolverKey<?,?,?> key, final Method method) {
        if(hook != null) {
            // The listener is added through EventGate before the key is bound to the method.
            EventGate.addListenerIfEnabled(method, new HookListener(hook, key, method));
            key.bind(method);
            if (FlowControl.counter == 0) {
                return;
            }
        }
        Log2.error(TAG, messages[2]);
    }

    /**
     * Register the given key and bind the method provided by its host
     * @param key The key to bind
     */
    public <S, T, V> ResolverKey<S, T, V> registerAndBind(ResolverKey<S, T, V> key) {
        register(key);
        // The key stays registered even if its host has no such method; the NoSuchMethodException
        // is logged as a warning and the key is returned unbound.
        try {
            bindMethod(key, key.getHost().getMethod());
        } catch (final NoSuchMethodException e) {
            Log2.warning(TAG, messages[6] + key.getName(), e);
        }

        return key;
    }

    /**
     * Attach a hooking method to an existing key
     */
    public void attachMethod(ResolverKey<?,?,?> key, Method m) {
        bindMethod(key, m);
    }

    /**
     * Locate the key registered under the given name for the host's class
     * Class hierarchy is consulted to establish applicability
     */
    public ResolverKey<?,?,?> find(Object host, String name) {
        return findInHierarchy(host.getClass(), name);
    }

    private ResolverKey<?, ?, ?> findInHierarchy(Class<?> klass, String name) {
        // Null means the walk has climbed past Object or started at an interface, so no key
        // applies.
        if(klass == null) {
            return null;
        }

        Map<String, ResolverKey<?, ?, ?>> keys = registry.get(klass.getName());
        // The nearest class wins. A key named text registered on TextView is found for a Button,
        // because Button's own map lacks it and the walk climbs to TextView. A same-named key
        // registered on Button would shadow it.
        if(keys != null && keys.containsKey(name)) {
            return keys.get(name);
        } else {
            // Keep climbing up the class hierarchy
            return findInHierarchy(klass.getSuperclass(), name);
        }
    }

    /**
     * Collect and return the records resolved for a given view.
     *
     * @param referent The view against which to resolve values.
     * @return the JSON records resolved by the keys registered for the view's
     * 	class and its superclasses.
     */
    public JSONArray getViewData(View referent) {
        int flow = FlowControl.counter;
        Class<?> scope = referent.getClass();
        JSONArray results = new JSONArray();

        // Iterate up the class hierarchy
        for(;scope != null; scope = scope.getSuperclass()) {
            final Map<String, ResolverKey<?,?,?>> references = registry.get(scope.getName());
            // With the counter at zero, a class with no registered keys is skipped and the walk
            // moves on to its superclass.
            if(references == null && flow == 0) {
                continue;
            }
            for(ResolverKey<?,?,?> k : references.values()) {
                try {
                    JSONObject record = k.resolve(referent);
                    // With the counter at zero, a key that resolves to null is logged at info
                    // level and adds nothing to the array.
                    if(record == null) {
                        Log2.info(TAG, String.format(messages[4], k.getName(), referent));
                        if (flow != 0) {
                            results.put(record);
                        }
                    }
                    else {
                        results.put(record);
                    }
                } catch (JSONException e) {
                    Log2.info(TAG, String.format(messages[5], k.getName(), referent), e);
                } catch (ResolveException e) {
                    // Exempt resolve failures are skipped silently unless ResolveFlags.strict is
                    // set; otherwise they are logged at debug level like any other resolve
                    // failure.
                    if(e instanceof ExemptResolveException && (!ResolveFlags.strict && flow == 0)) {
                        continue;
                    }
                    Log2.debug(TAG, String.format(messages[3], k.getName(), referent), e);
                }
                if (flow != 0) {
                    break;
                }
            }
            if (flow != 0) {
                break;
            }
        }
        return results;
    }

    public void setHook(ValueHook hook) {
        // bindMethod passes the current hook into each new HookListener, so replacing the hook
        // reaches only methods bound afterwards.
        this.hook = hook;
    }
}
