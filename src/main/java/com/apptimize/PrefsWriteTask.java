/*
 * Runs one preference edit as a task: it gets the SharedPreferences from the given
 * PreferenceStore, lets the EditOperation change them through a single editor, then commits the
 * changes.
 */
package com.apptimize;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.StrictMode;

class PrefsWriteTask implements Runnable {
    final PreferenceStore preferenceStore;
    final Context appContext;
    final EditOperation modifier;

    PrefsWriteTask(final PreferenceStore preferenceStore, final Context appContext, final EditOperation modifier) {
        this.preferenceStore = preferenceStore;
        this.appContext = appContext;
        this.modifier = modifier;
    }

    @Override
    public void run() {
        final SharedPreferences prefs = preferenceStore.getPrefs(appContext);
        // StrictMode is relaxed for disk writes because commit() writes synchronously, and the
        // finally restores the caller's thread policy even when apply throws.
        final StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();

        try {
            final SharedPreferences.Editor editor = prefs.edit();
            modifier.apply(prefs, editor);
            editor.commit();
        } finally {
            StrictMode.setThreadPolicy(oldPolicy);
        }
    }

}
