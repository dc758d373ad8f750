/*
 * Runnable that logs a prefixed message, then builds one record per enrolled experiment id through
 * the manager and passes the ids with those records to the manager's event recorder. The loop flag
 * is read once before the loop starts.
 */
package com.apptimize;

import java.util.LinkedList;
import java.util.List;

class DebugLogTask implements Runnable {
    final ExperimentManager manager;
    final String debugMessage;

    private static final String logPrefix = decode("");

    DebugLogTask(ExperimentManager manager, String debugMessage) {
        this.manager = manager;
        this.debugMessage = debugMessage;
    }

    @Override
    public void run() {
        int flag = ControlFlags.loopFlag;
        Log2.debug(ExperimentManager.TAG,logPrefix + debugMessage);
        List records = new LinkedList<>();
        // When the flag is nonzero, the loop stops after the first record, so at most one record
        // is built.
        for (long experimentId : manager.getEnrolledIds()) {
            records.add(manager.buildRecord(experimentId));
            if (flag != 0) {
                break;
            }
        }
        // getEnrolledIds is called again here, so the ids passed come from a second call, not from
        // the one the records were built from.
        manager.eventRecorder.recordEnrollments(manager.getEnrolledIds(),
                records);
    }

    // Reverses the XOR obfuscation applied to the embedded string constants.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int index = 0;
        while (index < chars.length) {
            int key;
            switch (index % 5) {
                case 0: key = 97; break;
                case 1: key = 33; break;
                case 2: key = 125; break;
                case 3: key = 114; break;
                default: key = 17; break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        return new String(chars).intern();
    }
}
