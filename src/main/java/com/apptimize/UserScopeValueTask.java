/*
 * Reads the user-scope value from the core into a caller's AtomicReference on whichever thread
 * runs the task, and logs a warning when no core is present. Its messages are decoded once, when
 * the class loads.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

class UserScopeValueTask implements Runnable {
    final StringSupplier owner;
    final AtomicReference returnValue;
    private static final String[] messages = {
        decode(""),
        decode("")
    };

    UserScopeValueTask(StringSupplier owner, AtomicReference returnValue) {
        this.owner = owner;
        this.returnValue = returnValue;
    }

    // Decodes an XOR-masked literal
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int index = 0;
        while (index < chars.length) {
            int mask;
            // The mask repeats every five characters: index 7 gives 7 % 5 = 2 and so mask 94. XOR
            // with the same mask restores the input, and the result is interned.
            switch (index % 5) {
                case 0:
                    mask = 4;
                    break;
                case 1:
                    mask = 11;
                    break;
                case 2:
                    mask = 94;
                    break;
                case 3:
                    mask = 14;
                    break;
                default:
                    mask = 75;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
            index++;
        }
        return new String(chars).intern();
    }

    @Override
    public void run() {
        // When the logger reports that it took the verbose message, the task stops there without
        // reading.
        if (Apptimize.logger == null || 
        	!Apptimize.logger.log(ApptimizeOptions.LogLevel.VERBOSE, Apptimize.TAG, messages[1])) {
            if (Apptimize.core != null) {
                returnValue.set((String) Apptimize.core.getScopeValues(AttributeScope.USER).get(ResultKeys.VALUE));
                if (Apptimize.flowFlag == 0) {
                    return;
                }
            }
            Log2.warningAltTag(Apptimize.TAG, messages[0]);
        }
    }
}
