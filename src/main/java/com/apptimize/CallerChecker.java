/*
 * Answers whether a given reflected method appears on the current thread's call stack by matching
 * each frame's class and method name against the method's declaring class and name. While the
 * config reports it is running, a stack captured once per thread is reused, and the constructor
 * posts a ClearReferenceTask through the config. RuntimeFlags.mode changes the walk: at zero,
 * EventGate frames are skipped and every frame is checked; otherwise a freshly captured stack is
 * used and only its first frame is compared.
 */
package com.apptimize;

import java.lang.reflect.Method;

public class CallerChecker
{
    /**
     * Holds one captured stack per thread; it stays null until the first running-mode query on
     * that thread fills it, and is then reused as is.
     */
    ThreadLocal<StackTraceElement[]> cachedStack;
    private ApptimizeConfig config;

    private static final String excludedName;

    static {
        excludedName = decode("");
    }

    // Strings are stored XOR-masked with a five-value key.
    private static String decode(String masked) {
        char[] chars = masked.toCharArray();
        for (int n = 0; n < chars.length; n++) {
            int mask;
            switch (n % 5) {
                case 0:
                    mask = 116;
                    break;
                case 1:
                    mask = 13;
                    break;
                case 2:
                    mask = 35;
                    break;
                case 3:
                    mask = 124;
                    break;
                default:
                    mask = 56;
                    break;
            }
            chars[n] = (char) (chars[n] ^ mask);
        }
        return new String(chars).intern();
    }

    public CallerChecker(ApptimizeConfig config) {
        this.cachedStack = new ThreadLocal<>();
        this.config = config;

        // This only affects the constructing thread; other threads start from ThreadLocal's
        // default of null anyway.
        this.cachedStack.set(null);
        config.post(new ClearReferenceTask(this));
    }

    public boolean isOnStack(Method method) {
        int mode = RuntimeFlags.mode;

        StackTraceElement[] stack;
        // While running, the first query on a thread captures the stack and later queries reuse
        // it, so calls made after that capture are not seen in mode zero.
        if (this.config.isRunning()) {
            if (this.cachedStack.get() == null) {
                this.cachedStack.set(Thread.currentThread().getStackTrace());
            }
            stack = this.cachedStack.get();

            if (mode != 0) {
                stack = Thread.currentThread().getStackTrace();
            }
        } else {
            stack = Thread.currentThread().getStackTrace();
        }

        // A method whose name equals excludedName is never reported as on the stack, whatever the
        // frames hold.
        if(method.getName().equals(excludedName)) {
            return false;
        }

        for(StackTraceElement el : stack) {
            if((el.getClassName().equals(EventGate.class.getName())) && mode == 0)
            {
                continue;
            }
            if(el.getClassName().equals(method.getDeclaringClass().getName())) {
                if(el.getMethodName().equals(method.getName()))
                {
                    return true;
                }
            }
            // With a non-zero mode the loop ends after the first frame, so a match further down is
            // never found.
            if(mode != 0) break;
        }

        return false;
    }
}
