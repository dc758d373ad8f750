/*
 * A queued preference edit that removes every entry through the editor it is applied to.
 */
package com.apptimize;

import android.content.SharedPreferences;

class ClearTask implements EditOperation {
    final PreferenceStore owner;

    ClearTask(PreferenceStore owner) {
        this.owner = owner;
    }

    @Override
    public void apply(SharedPreferences sharedPreferences, SharedPreferences.Editor editor) {
        editor.clear();
    }
}
