/*
 * Runnable that looks up an integer variable by the fetcher's name, default value and options, and
 * passes the result out through the shared AtomicInteger, so a caller can read it after the task
 * runs.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicInteger;

class IntegerVarFetchTask implements Runnable {
    final IntegerVarFetcher fetcher;
    final AtomicInteger returnValue;

    IntegerVarFetchTask(IntegerVarFetcher fetcher, AtomicInteger returnValue) {
        this.fetcher = fetcher;
        this.returnValue = returnValue;
    }

    @Override
    public void run () {
        // When a logger exists and its log call returns true, the task ends here without a lookup,
        // leaving returnValue unchanged.
        if (Apptimize.logger != null
                && Apptimize.logger.log(ApptimizeOptions.LogLevel.VERBOSE,Apptimize.TAG, logTag)) { return; }

        Integer finalValue = Apptimize.getVariableValue(
                ApptimizeVar.createInteger(fetcher.varName, fetcher.defaultValue), fetcher.options);
        // A null result records NULL_INTEGER_VAR and leaves returnValue as it was before, so it
        // keeps whatever the caller put there.
        if (finalValue == null) {
            Apptimize.core.getEnvironment().recordEvent(EventType.NULL_INTEGER_VAR);
        }
        else {
            returnValue.set(finalValue);
        }
    }

    private static final String logTag = decode("");

    // Reverses the XOR obfuscation applied to the embedded string constants.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int index = 0;
        while (index < chars.length) {
            int key;
            switch (index % 5) {
                case 0: key = 42; break;
                case 1: key = 112; break;
                case 2: key = 5; break;
                case 3: key = 9; break;
                default: key = 59; break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        return new String(chars).intern();
    }

}
