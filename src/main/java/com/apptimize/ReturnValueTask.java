/*
 * Fills a shared AtomicReference with test info when run, as a Runnable. It stores an empty map
 * when a logger is set and its log call returns true. It leaves the reference untouched, and only
 * warns, when Apptimize.core is null. Otherwise it fires the participation event with
 * ParticipationSource.DATA and then stores the core's test info, so the event always comes before
 * the value is set.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Sets returnValue to the loaded data, or to an empty map when the state check says to skip.
 */
class ReturnValueTask implements Runnable {
    final TestInfoLoader loader;
    final AtomicReference returnValue;

    ReturnValueTask(TestInfoLoader testInfoLoader, AtomicReference dataReturnValue) {
        this.loader = testInfoLoader;
        returnValue = dataReturnValue;
    }

    @Override
    public void run() {
        // The log call's boolean result decides whether to skip, so the caller gets an empty map
        // rather than an unset reference.
        if (Apptimize.logger != null && Apptimize.logger.log(ApptimizeOptions.LogLevel.VERBOSE, Apptimize.TAG, strings[1])) {
            returnValue.set(new HashMap<>());
            return;
        }

        if (Apptimize.core == null) {
            Log2.warningAltTag(Apptimize.TAG, strings[0]);
            // Returns without setting returnValue, so it keeps whatever value it held before.
            return;
        }

        Apptimize.fireUserStartedParticipation(loader.options, ParticipationSource.DATA);
        returnValue.set(Apptimize.core.getTestInfo());
    }

    private static final String[] strings = decode(new String[] {
            "", "",
    });

    // XOR-decodes the string table of this class
    private static String[] decode(String[] encoded) {
        // Each character is masked by its position mod 5, and the cycle restarts for every string.
        // For example, index 7 gives 7 % 5 = 2, which selects the third case.
        String[] decoded = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int mask;
                switch (i % 5) {
                    case 0:
                        mask = 29;
                        break;
                    case 1:
                        mask = 105;
                        break;
                    case 2:
                        mask = 16;
                        break;
                    case 3:
                        mask = 24;
                        break;
                    default:
                        mask = 120;
                        break;
                }
                chars[i] = (char) (chars[i] ^ mask);
            }
            decoded[n] = new String(chars).intern();
        }
        return decoded;
    }
}
