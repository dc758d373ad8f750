package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

class ReturnValueTask2 implements Runnable {
    final StringSupplier owner;
    final AtomicReference returnValue;
    private static final String[] messages = {
        decode(""),
        decode("")
    };

    ReturnValueTask2(StringSupplier owner, AtomicReference returnValue) {
        this.owner = owner;
        this.returnValue = returnValue;
    }

    // Decodes an XOR-masked literal
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int index = 0;
        do {
            int mask;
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
        } while (index < chars.length);
        return new String(chars).intern();
    }

    @Override
    public void run() {
        if (Apptimize.logger == null || 
        	!Apptimize.logger.log(ApptimizeOptions.LogLevel.VERBOSE, Apptimize.logTag, messages[1])) {
            if (Apptimize.session != null) {
                returnValue.set((String) Apptimize.session.getValues(KeyScope.STORED).get(ResultKeys.VALUE));
                if (Apptimize.pendingCount == 0) {
                    return;
                }
            }
            ApptimizeLogger.warningAltTag(Apptimize.logTag, messages[0]);
        }
    }
}
