/*
 * Fills a shared AtomicReference with a state snapshot, with the outcome set by the static logger
 * and state syncer. If the verbose log call returns true, an empty map is stored. If there is no
 * syncer, a warning is logged and the reference is left unchanged. Otherwise, the user's
 * participation start is fired before the current snapshot is stored.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;

class SnapshotTask implements Runnable {
    final ConfigLoad load;
    /**
     * Raw-typed result holder; it keeps its earlier value when no syncer exists.
     */
    final AtomicReference returnValue;
    private static final String[] strings;


    SnapshotTask(ConfigLoad load, AtomicReference returnValue) {
        super();
        this.load = load;
        this.returnValue = returnValue;
    }

    @Override
    public void run() {
        // When a logger exists and its verbose log call returns true, the else branch stores an
        // empty HashMap and neither the syncer nor participation is touched; with no logger, or a
        // false result, the syncer branch runs.
        if(Apptimize.logger == null || !Apptimize.logger.log(ApptimizeOptions.LogLevel.VERBOSE, Apptimize.TAG, strings[1])) {
            if(Apptimize.stateSyncer == null) {
                Log2.warningAltTag(Apptimize.TAG, strings[0]);
            }
            else {
                // Participation is fired with the load's options and the SYNC source first, so the
                // snapshot is read only after that call returns.
                Apptimize.fireUserStartedParticipation(this.load.options, ParticipationSource.SYNC);
                this.returnValue.set(Apptimize.stateSyncer.getCurrentSnapshot());
            }
        }
        else {
            this.returnValue.set(new HashMap());
        }
    }

    // Decodes the string table
    static {
        // State -1 writes slot 0 and moves to slot 1, then state 0 writes slot 1 and publishes the
        // table.
        String[] table = new String[2];
        String[] target = table;
        int slot = 0;
        String encoded = "";
        int state = -1;
        outer: while (true) {
            int current = state;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos = 0;
            int limit = length;
            char[] buffer = chars;
            int phase;
            if (length == 1) {
                phase = 0;
            } else {
                phase = 1;
            }
            while (true) {
                if (phase == 0) {
                    char[] work = buffer;
                    int at = pos;
                    while (true) {
                        char ch = work[at];
                        int mask;
                        // The masks repeat by pos modulo 5, so pos 6 uses the mask for remainder
                        // 1, which is 83.
                        switch (pos % 5) {
                            case 0:
                                mask = 124;
                                break;
                            case 1:
                                mask = 83;
                                break;
                            case 2:
                                mask = 17;
                                break;
                            case 3:
                                mask = 120;
                                break;
                            default:
                                mask = 99;
                                break;
                        }
                        work[at] = (char) (ch ^ mask);
                        pos++;
                        // Reached only while characters remain, so one character is decoded per
                        // step.
                        if ((limit = limit) != 0) {
                            break;
                        }
                        work = buffer;
                        at = limit;
                    }
                    phase = 1;
                    continue;
                }
                if ((limit = limit) <= pos) {
                    String decoded = new String(buffer).intern();
                    int end = limit;
                    switch (current) {
                        case 0:
                            target[slot] = decoded;
                            strings = table;
                            break outer;
                        default:
                            target[slot] = decoded;
                            target = table;
                            slot = 1;
                            encoded = "";
                            state = 0;
                            continue outer;
                    }
                }
                phase = 0;
            }
        }
    }
}
