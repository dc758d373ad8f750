/*
 * Runs one reflective call to a static native initializer with the captured arguments and stores
 * its boolean outcome in a shared AtomicBoolean. All the inputs are fixed when the task is built,
 * so it can run on any thread, and the caller reads the outcome from the flag it passed in. Access
 * and invocation failures are logged through the ClassProbe's event sink, and the flag is set to
 * false for them.
 */
package com.apptimize;

import android.os.Build;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Calls the native initializer reflectively and records whether it succeeded.
 */
class NativeInitTask implements Runnable {
    private static final String[] STRINGS = { decode(""), decode("") };

    final ClassProbe classProbe;
    final Method initNative;
    final long libArtStart;
    final String callbackClassName;
    final String callbackMethodName;
    final Object nativeLogger;
    final String nativeLoggerClassName;
    final String nativeLoggerMethodName;
    final int targetSdkVersion;
    final MethodFieldOffsets unsafeOffsets;
    final boolean enableQALogs;
    /**
     * Shared with the creator of the task; it is written once, at the end of run.
     */
    final AtomicBoolean result;

    NativeInitTask(ClassProbe classProbe, Method initNative, long libArtStart, String callbackClassName, String callbackMethodName, Object nativeLogger, String nativeLoggerClassName, String nativeLoggerMethodName, int targetSdkVersion, MethodFieldOffsets offsets, boolean enableQALogs, AtomicBoolean result) {
        this.classProbe = classProbe;
        this.initNative = initNative;
        this.libArtStart = libArtStart;
        this.callbackClassName = callbackClassName;
        this.callbackMethodName = callbackMethodName;
        this.nativeLogger = nativeLogger;
        this.nativeLoggerClassName = nativeLoggerClassName;
        this.nativeLoggerMethodName = nativeLoggerMethodName;
        this.targetSdkVersion = targetSdkVersion;
        this.unsafeOffsets = offsets;
        this.enableQALogs = enableQALogs;
        this.result = result;
    }

    // Reverses the XOR encoding of the string constants
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 94;
                    break;
                case 1:
                    key = 118;
                    break;
                case 2:
                    key = 47;
                    break;
                case 3:
                    key = 64;
                    break;
                default:
                    key = 13;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    @Override
    public void run() {
        boolean status = false;
        try {
            // The null receiver makes this a static call, and the arguments must match
            // initNative's parameter list in order and type, with the four offset fields passed
            // between targetSdkVersion and enableQALogs.
            status = (Boolean) initNative.invoke(null, Build.VERSION.SDK_INT, libArtStart, callbackClassName, callbackMethodName, nativeLogger, nativeLoggerClassName, nativeLoggerMethodName, targetSdkVersion, unsafeOffsets.sdkLevel, unsafeOffsets.top, unsafeOffsets.left, unsafeOffsets.bottom, unsafeOffsets.right, enableQALogs);
        } catch (IllegalAccessException ex) {
            classProbe.eventSink.getEnvironment().logError(ClassProbe.TAG, STRINGS[1], CommonUtils.stackTraceToString(ex));
        } catch (InvocationTargetException ex) {
            classProbe.eventSink.getEnvironment().logError(ClassProbe.TAG, STRINGS[0], CommonUtils.stackTraceToString(ex));
        }

        // Reached on success and after either caught failure, so a failed call always publishes
        // false.
        result.set(status);
    }
}
