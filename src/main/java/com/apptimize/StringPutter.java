/*
 * Edit operation behind putString. apply stages one key and value in the given editor and neither
 * reads nor commits the preferences.
 */
package com.apptimize;

import android.content.SharedPreferences;

class StringPutter implements EditOperation {
    final PreferenceStore owner;
    final String key;
    final String value;

    StringPutter(PreferenceStore owner, String key, String value) {
        this.owner = owner;
        this.key = key;
        this.value = value;
    }

    @Override
    public void apply(SharedPreferences sharedPreferences, SharedPreferences.Editor editor) {
        editor.putString(key, value);
    }
}
