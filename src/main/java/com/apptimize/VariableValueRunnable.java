/*
 * Looks up the current value of the variable held by a VariableRequest and stores it in a shared
 * AtomicReference, so whoever holds the reference can read the result after run returns. If the
 * logger's log call returns true, the run ends before any lookup. In one mode the value comes from
 * the overrides map; otherwise participation is fired for the request's options and the value
 * comes from the core. A missing override or a missing core leaves the reference untouched and
 * only writes a log line.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

class VariableValueRunnable implements Runnable {

    final VariableRequest owner;
    final AtomicReference returnValue;

    VariableValueRunnable(VariableRequest owner, AtomicReference returnValue) {
        this.owner = owner;
        this.returnValue = returnValue;
    }

    @Override
    public void run() {
        // The verbose log call doubles as a gate: a true result stops the run before anything is
        // read or stored.
        if (Apptimize.logger != null && Apptimize.logger.log(ApptimizeOptions.LogLevel.VERBOSE, Apptimize.TAG, STRINGS[1])) {
            return;
        }

        if (Apptimize.mode) {
            // A variable with no override, or one mapped to null, leaves returnValue unchanged and
            // logs the variable's name.
            if (Apptimize.overrides.get(owner.apptimizeVar) == null) {
                Log2.info(Apptimize.TAG, STRINGS[0] + owner.apptimizeVar.name);
                return;
            }

            // The map is read a second time here, so the stored value is whatever get returns at
            // this moment.
            returnValue.set(Apptimize.overrides.get(owner.apptimizeVar));
        } else {
            if (Apptimize.core == null) {
                Log2.warningAltTag(Apptimize.TAG, STRINGS[2]);
                return;
            }

            // Participation is fired only on this path and before the value is fetched; the
            // override path never fires it.
            Apptimize.fireUserStartedParticipation(owner.options, ParticipationSource.VARIABLE);

            returnValue.set(Apptimize.core.getVariable(owner.apptimizeVar));
        }

    }
    private static final String[] STRINGS;
    static {
        String[] strings = new String[3];
        strings[0] = decode("");
        strings[1] = decode("");
        strings[2] = decode("");
        STRINGS = strings;
    }

    // Reverses the XOR applied to the string literals.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int index = 0;
        while (index < chars.length) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 14;
                    break;
                case 1:
                    key = 59;
                    break;
                case 2:
                    key = 109;
                    break;
                case 3:
                    key = 124;
                    break;
                default:
                    key = 3;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        return new String(chars).intern();
    }

}
