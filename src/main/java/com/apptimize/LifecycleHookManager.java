/*
 * Attaches listeners to fragment lifecycle methods on classes loaded by name, then fans each event
 * out to registered FragmentLifecycleListeners. The constructor tries two class names; for each
 * class that loads, registerHooks installs attach, create, start and stop hooks. hookInflater adds
 * a per-class view-creation hook for a given fragment object. The hook objects receive this
 * manager and reach the private dispatchers through the static notify methods. When
 * LifecycleFlags.enabled is true, the constructor stops after the first class name, and each
 * dispatcher stops after the first listener.
 */
package com.apptimize;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LifecycleHookManager {
    /**
     * The tag uses the LifecycleFlags class name, not this class's name.
     */
    static final String tag = LifecycleFlags.class.getSimpleName();
    private static final String[] names = {decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("")};
    /**
     * Set by warnMissing so the missing-hook warning is logged at most once per manager.
     */
    private boolean warned;
    /**
     * Copy-on-write, so dispatch loops iterate a snapshot. A listener added during a dispatch is
     * not called by that dispatch.
     */
    private List<FragmentLifecycleListener> listeners;

    // String constants are stored XOR-encoded
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int i = 0;
        while (i < chars.length) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 73;
                    break;
                case 1:
                    key = 83;
                    break;
                case 2:
                    key = 18;
                    break;
                case 3:
                    key = 23;
                    break;
                default:
                    key = 11;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        }
        return new String(chars).intern();
    }

    public LifecycleHookManager(ClassLoader classLoader) {
        boolean flowFlag = LifecycleFlags.enabled;
        listeners = new CopyOnWriteArrayList<>();
        warned = false;
        // When the gate refuses, no classes are loaded, and only the formatted warning at the end
        // is logged.
        if (EventGate.canProceed()) {
            boolean found = false;
            for (String className : new String[]{names[0], names[2]}) {
                try {
                    registerHooks(classLoader.loadClass(className));
                    found = true;
                } catch (ClassNotFoundException e) {
                    // A failure is reported only while no earlier name has loaded, and never for
                    // the name equal to names[3]. For example, if the first class loads and the
                    // second is missing, nothing is logged.
                    if (!found && !className.equals(names[3])) {
                        warnMissing();
                        Log2.debug(tag, names[1] + className, e);
                    }
                }
                // The flag is read once at the top of the constructor. When it is true, only the
                // first class name is tried.
                if (flowFlag) {
                    return;
                }
            }
            return;
        }
        Log2.warning(tag, String.format(names[4], new Object[0]));
    }

    private void registerHooks(Class<?> cls) {
        try {
            // The attach hook takes an Activity parameter and uses addListenerIfAbsent. The other
            // three take no parameters and use the Enabled variant.
            EventGate.addListenerIfAbsent(ClassNames.find(cls, names[7], Activity.class), new AttachHook(this));
            EventGate.addListenerIfAbsentEnabled(ClassNames.find(cls, names[5], new Class[0]), new CreateHook(this));
            EventGate.addListenerIfAbsentEnabled(ClassNames.find(cls, names[9], new Class[0]), new StartHook(this));
            EventGate.addListenerIfAbsentEnabled(ClassNames.find(cls, names[8], new Class[0]), new StopHook(this));
        } catch (NoSuchMethodException e) {
            // The lookups run in order, so hooks found before the missing method stay installed.
            warnMissing();
            Log2.error(tag, names[6], e);
        }
    }

    /**
     * Hooks the method taking (LayoutInflater, ViewGroup, Bundle) on the fragment's runtime class,
     * so subclasses that declare it are hooked by their own class.
     */
    final void hookInflater(Object fragment) {
        try {
            EventGate.addListenerIfAbsentEnabled(ClassNames.find(fragment.getClass(), names[10], LayoutInflater.class, ViewGroup.class, Bundle.class), new CreateViewHook(this));
        } catch (NoSuchMethodException e) {
            warnMissing();
            Log2.error(tag, names[11], e);
        }
    }

    private void warnMissing() {
        // The check and set are not atomic, so concurrent callers may each log once.
        if (!warned) {
            Log2.warningAltTag(tag, names[12]);
            warned = true;
        }
    }

    private void dispatchActivity(Object fragment, Activity activity) {
        boolean flowFlag = LifecycleFlags.enabled;
        // Listeners are called in the order they were added. If one throws, the rest are skipped.
        for (FragmentLifecycleListener listener : listeners) {
            listener.onFragmentAttached(fragment, activity);
            if (flowFlag) {
                return;
            }
        }
    }

    private void dispatchCreate(Object fragment) {
        boolean flowFlag = LifecycleFlags.enabled;
        for (FragmentLifecycleListener listener : listeners) {
            listener.onFragmentCreated(fragment);
            if (flowFlag) {
                return;
            }
        }
    }

    final void dispatchStart(Object fragment) {
        boolean flowFlag = LifecycleFlags.enabled;
        for (FragmentLifecycleListener listener : listeners) {
            listener.onFragmentStarted(fragment);
            if (flowFlag) {
                return;
            }
        }
    }

    final void dispatchStop(Object fragment) {
        boolean flowFlag = LifecycleFlags.enabled;
        for (FragmentLifecycleListener listener : listeners) {
            listener.onFragmentStopped(fragment);
            if (flowFlag) {
                return;
            }
        }
    }

    private void dispatchView(Object fragment, View view) {
        boolean flowFlag = LifecycleFlags.enabled;
        for (FragmentLifecycleListener listener : listeners) {
            listener.onFragmentViewCreated(fragment, view);
            if (flowFlag) {
                return;
            }
        }
    }

    /**
     * Duplicates are not filtered, so a listener added twice is notified twice per event.
     */
    public void addListener(FragmentLifecycleListener listener) {
        listeners.add(listener);
    }

    /**
     * Static pass-throughs that take the manager explicitly and call the matching private
     * dispatcher.
     */
    static void notifyActivity(LifecycleHookManager manager, Object fragment, Activity activity) {
        manager.dispatchActivity(fragment, activity);
    }

    static void notifyCreate(LifecycleHookManager manager, Object fragment) {
        manager.dispatchCreate(fragment);
    }

    static void notifyView(LifecycleHookManager manager, Object fragment, View view) {
        manager.dispatchView(fragment, view);
    }
}
