/*
 * Single-method interface for calling a reflected Method on a target object with one argument.
 */
package com.apptimize;

import java.lang.reflect.Method;

interface MethodInvoker {
    Object invoke(Method method, Object view, Object arg);
}
