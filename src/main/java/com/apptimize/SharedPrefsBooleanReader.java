/*
 * Reads one boolean from the store's preferences into a shared AtomicReference. The result can
 * then be picked up by whichever thread handed in the reference.
 */
package com.apptimize;

import android.content.Context;
import android.os.StrictMode;

import java.util.concurrent.atomic.AtomicReference;

class SharedPrefsBooleanReader implements Runnable {
    final Context appContext;
    final boolean defValue;
    final String key;
    final PreferenceStore store;
    final AtomicReference value;

    SharedPrefsBooleanReader(PreferenceStore preferenceStore, AtomicReference atomicReference, Context context, String key, boolean def) {
        store = preferenceStore;
        value = atomicReference;
        appContext = context;
        this.key = key;
        defValue = def;
    }

    @Override
    public void run() {
        // allowThreadDiskReads returns the previous policy. Restoring it in finally keeps disk
        // reads permitted only for this read, even if getPrefs or getBoolean throws.
        StrictMode.ThreadPolicy old = StrictMode.allowThreadDiskReads();
        try {
            // If the key is absent, the stored value is defValue. The primitive is boxed as a
            // Boolean.
            value.set(store.getPrefs(appContext).getBoolean(key, defValue));
        } finally {
            StrictMode.setThreadPolicy(old);
        }
    }
}
