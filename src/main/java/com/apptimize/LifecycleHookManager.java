package com.apptimize;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LifecycleHookManager {
    static final String tag = LifecycleFlags.class.getSimpleName();
    private static final String[] names = {decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("")};
    private boolean warned;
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
        if (EventGate.canProceed()) {
            boolean found = false;
            for (String className : new String[]{names[0], names[2]}) {
                try {
                    registerHooks(classLoader.loadClass(className));
                    found = true;
                } catch (ClassNotFoundException e) {
                    if (!found && !className.equals(names[3])) {
                        warnMissing();
                        Log2.debug(tag, names[1] + className, e);
                    }
                }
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
            EventGate.addListenerIfAbsent(ClassNames.find(cls, names[7], Activity.class), new AttachHook(this));
            EventGate.addListenerIfAbsentEnabled(ClassNames.find(cls, names[5], new Class[0]), new CreateHook(this));
            EventGate.addListenerIfAbsentEnabled(ClassNames.find(cls, names[9], new Class[0]), new StartHook(this));
            EventGate.addListenerIfAbsentEnabled(ClassNames.find(cls, names[8], new Class[0]), new StopHook(this));
        } catch (NoSuchMethodException e) {
            warnMissing();
            Log2.error(tag, names[6], e);
        }
    }

    final void hookInflater(Object obj) {
        try {
            EventGate.addListenerIfAbsentEnabled(ClassNames.find(obj.getClass(), names[10], LayoutInflater.class, ViewGroup.class, Bundle.class), new CreateViewHook(this));
        } catch (NoSuchMethodException e) {
            warnMissing();
            Log2.error(tag, names[11], e);
        }
    }

    private void warnMissing() {
        if (!warned) {
            Log2.warningAltTag(tag, names[12]);
            warned = true;
        }
    }

    private void dispatchActivity(Object obj, Activity activity) {
        boolean flowFlag = LifecycleFlags.enabled;
        for (FragmentLifecycleListener listener : listeners) {
            listener.onFragmentAttached(obj, activity);
            if (flowFlag) {
                return;
            }
        }
    }

    private void dispatchCreate(Object obj) {
        boolean flowFlag = LifecycleFlags.enabled;
        for (FragmentLifecycleListener listener : listeners) {
            listener.onFragmentCreated(obj);
            if (flowFlag) {
                return;
            }
        }
    }

    final void dispatchStart(Object obj) {
        boolean flowFlag = LifecycleFlags.enabled;
        for (FragmentLifecycleListener listener : listeners) {
            listener.onFragmentStarted(obj);
            if (flowFlag) {
                return;
            }
        }
    }

    final void dispatchStop(Object obj) {
        boolean flowFlag = LifecycleFlags.enabled;
        for (FragmentLifecycleListener listener : listeners) {
            listener.onFragmentStopped(obj);
            if (flowFlag) {
                return;
            }
        }
    }

    private void dispatchView(Object obj, View view) {
        boolean flowFlag = LifecycleFlags.enabled;
        for (FragmentLifecycleListener listener : listeners) {
            listener.onFragmentViewCreated(obj, view);
            if (flowFlag) {
                return;
            }
        }
    }

    public void addListener(FragmentLifecycleListener listener) {
        listeners.add(listener);
    }

    static void notifyActivity(LifecycleHookManager manager, Object obj, Activity activity) {
        manager.dispatchActivity(obj, activity);
    }

    static void notifyCreate(LifecycleHookManager manager, Object obj) {
        manager.dispatchCreate(obj);
    }

    static void notifyView(LifecycleHookManager manager, Object obj, View view) {
        manager.dispatchView(obj, view);
    }
}
