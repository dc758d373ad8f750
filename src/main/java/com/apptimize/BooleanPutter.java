/*
 * One queued preference edit that puts a boolean under its key on the editor it is given;
 * committing the editor is left to whoever applies the operation.
 */
package com.apptimize;

import android.content.SharedPreferences;

class BooleanPutter implements EditOperation {
    final PreferenceStore owner;
    final String key;
    final boolean value;

    BooleanPutter(PreferenceStore owner, String key, boolean value) {
        this.owner = owner;
        this.key = key;
        this.value = value;
    }

    @Override
    public void apply(SharedPreferences sharedPreferences, SharedPreferences.Editor editor) {
        editor.putBoolean(key, value);
    }
}
