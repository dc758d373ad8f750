/*
 * Resolves the owner's ApptimizeVar and places the result in an AtomicReference shared with the
 * caller. After resolving, it asks the core's event sink, when both exist, to send variables.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

class FetchVariableRunnable implements Runnable {

    final VariableFetchTask owner;
    final AtomicReference returnValue;

    FetchVariableRunnable(VariableFetchTask owner, AtomicReference ret) {
        this.owner = owner;
        this.returnValue = ret;
    }

    @Override
    public void run() {
        // When a logger exists and its log call returns true, the unresolved variable is stored
        // and both resolution and upload are skipped.
        if (Apptimize.logger != null &&
                Apptimize.logger.log(ApptimizeOptions.LogLevel.VERBOSE, Apptimize.TAG, GUARD_TEXT)) {
            returnValue.set(owner.apptimizeVar);
            return;
        }
        ApptimizeVar resolved = ApptimizeVarResolver.resolve(
            owner.apptimizeVar);
        // Core and event sink are each null-checked; without either, only the upload is skipped
        // and the resolved value is still stored.
        if (Apptimize.core != null) {
            EventUploader eventUploader = Apptimize.core.getEventSink();
            if (eventUploader != null) {
                eventUploader.sendVariables();
            }
        }
        returnValue.set(resolved);
    }

    private static final String GUARD_TEXT = unmask("");

    // Reverses the XOR masking applied to the string constant
    private static String unmask(String masked) {
        // Each character is XORed with one of five values chosen by index modulo 5, e.g. index 7
        // uses 97; interning makes equal results share one instance.
        char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 29;
                    break;
                case 1:
                    mask = 14;
                    break;
                case 2:
                    mask = 97;
                    break;
                case 3:
                    mask = 90;
                    break;
                default:
                    mask = 38;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }
}
