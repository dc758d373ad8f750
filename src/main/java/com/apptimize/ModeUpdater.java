/*
 * Runnable that copies its owner's mode flag into the global Apptimize mode. When the new mode is
 * off, it first replaces the override and experiment-cache maps with empty ones.
 */
package com.apptimize;

import java.util.HashMap;

/**
 * Applies the mode held by its owner to Apptimize
 */
class ModeUpdater implements Runnable {
    private static final String tag = decode("");
    final ModeSource owner;

    ModeUpdater(ModeSource owner) {
        this.owner = owner;
    }

    // Decodes an XOR-masked literal
    private static String decode(String encoded) {
        // Each character is XORed with one of five masks chosen by its index modulo 5, so indexes
        // 0 and 5 share a mask. The result is interned.
        char[] chars = encoded.toCharArray();
        int index = 0;
        while (index < chars.length) {
            int mask;
            switch (index % 5) {
                case 0:
                    mask = 10;
                    break;
                case 1:
                    mask = 80;
                    break;
                case 2:
                    mask = 52;
                    break;
                case 3:
                    mask = 92;
                    break;
                default:
                    mask = 109;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
            index++;
        }
        return new String(chars).intern();
    }

    @Override
    public void run() {
        if (Apptimize.logger == null || 
        	!Apptimize.logger.log(ApptimizeOptions.LogLevel.VERBOSE, Apptimize.TAG, tag)) {
            if (!owner.mode) {
                // Drop the overrides when the mode is switched off
                Apptimize.overrides = new HashMap<>();
                // The experiment cache is replaced along with the overrides, so no cached entry
                // from before the switch survives.
                Apptimize.experimentCache = new HashMap<>();
            }

            Apptimize.mode = owner.mode;
        }
    }
}
