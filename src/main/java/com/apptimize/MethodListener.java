/*
 * Base for callbacks that receive a method, its target, its arguments and its return value after a
 * call.
 */
package com.apptimize;

import java.lang.reflect.Method;

/**
 * Told by EventGate after a hooked method has run, with its target, arguments and result.
 */
abstract class MethodListener {
    /**
     * Read by MethodFieldOffsets.readFrom, where a nonzero value increments Log2.debugFlag.
     */
    static int mode;

    public abstract void afterCall(Method method, Object object, Object[] args, Object result);
}
