/*
 * A callback that gets both the current preferences, to read, and the editor, to write into.
 */
package com.apptimize;

import android.content.SharedPreferences;

/**
 * A change to the preferences, run by PreferenceStore.edit before the editor is committed.
 */
interface EditOperation {
    void apply(SharedPreferences prefs, SharedPreferences.Editor editor);
}
