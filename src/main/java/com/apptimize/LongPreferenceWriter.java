/*
 * An edit step that writes one long under a fixed key into the editor it is given. It neither
 * commits nor applies the editor, and it uses neither the prefs argument nor the stored preference
 * store.
 */
package com.apptimize;

import android.content.SharedPreferences;

class LongPreferenceWriter implements EditOperation {
    final String key;
    final PreferenceStore preferenceStore;
    final long value;

    LongPreferenceWriter(PreferenceStore preferenceStore, String key, long value) {
        this.preferenceStore = preferenceStore;
        this.key = key;
        this.value = value;
    }

    @Override
    public void apply(SharedPreferences prefs, SharedPreferences.Editor editor) {
        editor.putLong(this.key, this.value);
    }
}
