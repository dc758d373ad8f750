/*
 * Reads one string preference into an AtomicReference, so that a caller on another thread can pick
 * up the result after the read has run. defValue is stored when the key is absent.
 */
package com.apptimize;

import android.content.Context;
import android.os.StrictMode;

import java.util.concurrent.atomic.AtomicReference;

class PrefsStringReader implements Runnable {
    final PreferenceStore preferenceStore;
    final AtomicReference<String> value;
    final Context appContext;
    final String key;
    final String defValue;

    PrefsStringReader(PreferenceStore preferenceStore, AtomicReference<String> value, Context appContext, String key, String defValue) {
        this.preferenceStore = preferenceStore;
        this.value = value;
        this.appContext = appContext;
        this.key = key;
        this.defValue = defValue;
    }

    @Override
    public void run() {
        // Disk reads are allowed under StrictMode for this read only; the finally restores the
        // earlier policy even when the read throws.
        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskReads();
        try {
            value.set(preferenceStore.getPrefs(appContext).getString(key, defValue));
        } finally {
            StrictMode.setThreadPolicy(oldPolicy);
        }
    }
}
