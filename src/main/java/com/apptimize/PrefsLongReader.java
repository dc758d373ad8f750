/*
 * Runnable that reads key from the preferences that preferenceStore.getPrefs returns for
 * appContext, passing defValue as the fallback. It stores the result in the shared
 * AtomicReference, where the caller reads it once the task has run.
 */
package com.apptimize;

import android.content.Context;
import android.os.StrictMode;

import java.util.concurrent.atomic.AtomicReference;

// Reads a long preference while disk reads are temporarily allowed under StrictMode.
class PrefsLongReader implements Runnable {
    final AtomicReference value;
    final Context appContext;
    final String key;
    final long defValue;
    final PreferenceStore preferenceStore;

    PrefsLongReader(PreferenceStore preferenceStore, AtomicReference value, Context appContext, String key, long defValue) {
        this.preferenceStore = preferenceStore;
        this.value = value;
        this.appContext = appContext;
        this.key = key;
        this.defValue = defValue;
    }

    @Override
    public void run() {
        final StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskReads();
        try {
            value.set(preferenceStore.getPrefs(appContext).getLong(key, defValue));
        } finally {
            // Restoring the old policy in finally means a throwing read does not leave disk reads
            // permitted on this thread.
            StrictMode.setThreadPolicy(oldPolicy);
        }
    }
}
