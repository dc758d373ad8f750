/*
 * Post-processes a returned stack trace array by dropping certain native frames, and passes any
 * other return value through. When RuntimeFlags.mode is zero, the walk removes a native frame that
 * directly repeats the previous non-native frame's class and method, and a native frame after a
 * frame whose class starts with STRINGS[1] unless its own class starts with STRINGS[0]. The result
 * is a new array, leaving the input untouched. A non-zero mode stops after the first element, so
 * nothing is removed.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

class StackTraceCleaner implements MethodInvoker
{
    private static final String[] STRINGS = {decode(""), decode(""), decode("")};

    private StackTraceCleaner() {

    }

    // Strings are stored XOR-masked with a five-value key.
    private static String decode(String masked) {
        char[] chars = masked.toCharArray();
        for (int n = 0; n < chars.length; n++) {
            int mask;
            switch (n % 5) {
                case 0:
                    mask = 86;
                    break;
                case 1:
                    mask = 23;
                    break;
                case 2:
                    mask = 73;
                    break;
                case 3:
                    mask = 83;
                    break;
                default:
                    mask = 88;
                    break;
            }
            chars[n] = (char) (chars[n] ^ mask);
        }
        return new String(chars).intern();
    }

    @Override
    public Object invoke(Method method, Object callingObject, Object retVal) {
        int mode = RuntimeFlags.mode;
        // A null return value comes back as null; a value that is not a stack trace array is
        // logged with its class name and returned unchanged.
        if(retVal == null) {
            return retVal;
        }
        else if(retVal instanceof StackTraceElement[]) {
            StackTraceElement[] stackTrace = (StackTraceElement[]) retVal;
            // The copy into an ArrayList makes removal through the iterator possible without
            // touching the caller's array.
            List<StackTraceElement> modifiableList = new ArrayList<>(Arrays.asList(stackTrace));
            StackTraceElement prevEl = null;
            Iterator<StackTraceElement> itr = modifiableList.iterator();
            while(itr.hasNext()) {
                StackTraceElement next = itr.next();

                // prevEl advances only to frames that are kept, so after a removal the next frame
                // is compared with the last kept one. Example: A, native A, native A keeps only
                // the first A.
                if(prevEl != null) {
                    if (!prevEl.isNativeMethod() && next.isNativeMethod() &&
                        (prevEl.getClassName().equals(next.getClassName())) &&
                        (prevEl.getMethodName().equals(next.getMethodName()))) {
                        // Sometimes, there is a non-native method call followed by a native invocation of it.
                        // Let's remove the native one if this scenario is detected.
                        itr.remove();
                        if(mode == 0) continue;
                    }
                    if (prevEl.getClassName().startsWith(STRINGS[1])
                        && next.isNativeMethod() && !next.getClassName().startsWith(STRINGS[0])) {
                        // A native frame right after a frame with the first prefix is dropped,
                        // unless its class has the second prefix.
                        itr.remove();
                        if(mode == 0) continue;
                    }
                }
                prevEl = next;
                if(mode != 0) break;
            }

            // The array holds only the kept frames, so it can be shorter than the input.
            return modifiableList.toArray(new StackTraceElement[modifiableList.size()]);
        }
        else {
            Log2.warning(LogTags.DEFAULT, STRINGS[2] + retVal.getClass().getName());
            return retVal;
        }
    }
}
