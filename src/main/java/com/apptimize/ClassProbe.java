/*
 * Starts the native hooking bridge in this process. It finds the bridge's initializer by
 * reflection, works out the field offsets inside Method and the libart load address, and runs the
 * initializer with the Java entry points it will call back. Only when that succeeds does it
 * install the bridge as EventGate's hook and mark the runtime armed. It also hands out stable
 * numeric ids for hooked methods, so native code and Java can refer to a method by number.
 */
package com.apptimize;

import android.content.Context;
import android.os.Build;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Starts the native method-hooking library and keeps the ids under which it knows the hooked methods.
 */
public class ClassProbe {
    static final String TAG = ClassProbe.class.getSimpleName();
    static final String BRIDGE_CLASS = "com.apptimize.NativeBridge";
    static final String INIT_METHOD = "initNative";

    /**
     * methods and ids are inverse maps, and register fills both at the same time.
     */
    private static final Map<Long, Method> methods = new ConcurrentHashMap<>();
    private static final Map<Method, Long> ids = new ConcurrentHashMap<>();
    /**
     * Ids start at 1, so 0 is never a registered id.
     */
    private static final AtomicLong nextId = new AtomicLong(1);

    final ApptimizeConfig eventSink;

    public ClassProbe(ApptimizeConfig eventSink) {
        this.eventSink = eventSink;
    }

    /**
     * Loads the native bridge and runs its initializer; on success EventGate gets the bridge's hook.
     */
    public boolean start(Context context, boolean enableQALogs) {
        try {
            Class<?> bridge = Class.forName(BRIDGE_CLASS);
            Method initNative = null;
            // Any declared method with this name is taken, whatever its parameters.
            for (Method m : bridge.getDeclaredMethods()) {
                if (m.getName().equals(INIT_METHOD)) {
                    initNative = m;
                }
            }
            if (initNative == null) {
                Log2.warning(TAG, INIT_METHOD);
                return false;
            }
            MethodFieldOffsets offsets;
            // When the offsets cannot be read through the runtime's own fields, the defaults for
            // the SDK level are used instead.
            try {
                offsets = MethodFieldOffsets.readFrom(Method.class, Field.class.getDeclaredMethod("getOffset"), Build.VERSION.SDK_INT);
            } catch (Throwable t) {
                offsets = MethodFieldOffsets.of(Build.VERSION.SDK_INT);
            }
            AtomicBoolean result = new AtomicBoolean(false);
            // Runs on the calling thread. result reports whether the native side initialized, and
            // the class and method names passed in let the native side call Invoker.invoke and
            // this object's nativeLog.
            new NativeInitTask(this, initNative, libArtStart(), Invoker.class.getName(), "invoke", this,
                    ClassProbe.class.getName(), "nativeLog", context.getApplicationInfo().targetSdkVersion,
                    offsets, enableQALogs, result).run();
            if (!result.get()) {
                return false;
            }
            // The checker is set before the hook is installed, so it is in place as soon as the
            // hook is live.
            EventGate.callerChecker = new CallerChecker(eventSink);
            EventGate.install((MethodHook) bridge.getDeclaredConstructor().newInstance());
            RuntimeState.armed = true;
            return true;
        } catch (ReflectiveOperationException | LinkageError e) {
            Log2.warning(TAG, BRIDGE_CLASS, e);
            return false;
        }
    }

    /** Start address of libart in this process, 0 where it is not mapped. */
    private static long libArtStart() {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/self/maps"))) {
            // Lines of /proc/self/maps are ordered by address, so the first libart line holds its
            // lowest address; for example, "7f3a000000-7f3a100000 r-xp ... /libart.so" gives
            // 0x7f3a000000.
            for (String line; (line = reader.readLine()) != null; ) {
                if (line.endsWith("/libart.so")) {
                    return Long.parseLong(line.substring(0, line.indexOf('-')), 16);
                }
            }
        } catch (IOException | NumberFormatException e) {
            Log2.debug(TAG, e.toString());
        }
        return 0;
    }

    /** Called by the native library with its log lines. */
    void nativeLog(String message) {
        Log2.debug(TAG, message);
    }

    /**
     * Repeated calls for the same method return the id it was first given.
     */
    static long register(Method method) {
        Long id = ids.get(method);
        if (id == null) {
            id = nextId.getAndIncrement();
            ids.put(method, id);
            methods.put(id, method);
        }
        return id;
    }

    static Method lookup(Long id) {
        return methods.get(id);
    }
}
