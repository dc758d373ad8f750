/*
 * Gets a stored id through an edit operation. It reads the id from the preferences, and when there
 * is none it puts a new random UUID into the editor. Either way, the id ends up in ref.
 */
package com.apptimize;

import android.content.SharedPreferences;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Reads the stored id under the preferences' lock, storing a new random one when there is none.
 */
class StoredStringLoader implements EditOperation {
    final AtomicReference<String> ref;

    StoredStringLoader(AtomicReference<String> ref) {
        this.ref = ref;
    }

    @Override
    public void apply(SharedPreferences prefs, SharedPreferences.Editor editor) {
        String id = prefs.getString(DeviceInfo.storedStringKey(), null);
        // A new id is only put into the editor here. Later calls find and reuse it once that
        // editor's change has been applied.
        if (id == null) {
            id = UUID.randomUUID().toString();
            editor.putString(DeviceInfo.storedStringKey(), id);
        }
        ref.set(id);
    }
}
