/*
 * Bundles the inputs for a token check: the token, a ConfigFetcher, the Android Context, the
 * ApptimizeConfig and an AtomicBoolean supplied by the caller. run passes a TokenRequestTask built
 * around this object to DebugFlags.runSafely under DeviceInfo.TAG, along with a fixed label. All
 * fields are final and set once, so the task sees the same values however many times run is
 * called.
 */
package com.apptimize;

import android.content.Context;

import java.util.concurrent.atomic.AtomicBoolean;

final class TokenCheckRunnable implements Runnable {
    final String token;
    final ConfigFetcher apiClient;
    final Context context;
    final ApptimizeConfig env;
    /**
     * The caller's own AtomicBoolean is held by reference. Any value stored in it through this
     * object is visible to the caller's reference.
     */
    final AtomicBoolean checkPassed;

    TokenCheckRunnable(String token, ConfigFetcher apiClient, Context context, ApptimizeConfig env, AtomicBoolean checkPassed) {
        this.token = token;
        this.apiClient = apiClient;
        this.context = context;
        this.env = env;
        this.checkPassed = checkPassed;
    }

    @Override
    public void run() {
        // TokenRequestTask receives this object, not the individual fields.
        DebugFlags.runSafely(DeviceInfo.TAG, new TokenRequestTask(this), label);
    }

    private static final String label;
    static {
        // The flag first sends control to the bounds check unless the array has exactly one
        // character. The inner loop then XORs each character once with the key for its index
        // modulo five and stops at the array length; an empty array exits at the bounds check. The
        // result is interned as the label.
        char[] encoded = "".toCharArray();
        int i = encoded.length;
        int j = 0;
        int k = i;
        char[] chars = encoded;
        boolean checkBounds;
        if (i == 1)
            checkBounds = false;
        else
            checkBounds = true;
        do {
            if (!checkBounds) {
                do {
                    char c;
                    switch (j%0x5) {
                        case 0: c = '\13'; break;
                        case 1: c = 'O'; break;
                        case 2: c = 'q'; break;
                        case 3: c = 'c'; break;
                        default: c = 'G';
                    }
                    chars[j] = (char)(chars[j] ^ c);
                    j = j + 1;
                } while (j < k);
                checkBounds = true;
                continue;
            }
            if (k <= j)
                break;
            checkBounds = false;
        } while (true);
        label = new String(chars).intern();
    }
}
