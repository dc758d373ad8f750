/*
 * Saving hands the id to a preference writer, which PreferenceStore applies through its edit call
 * with the given context.
 */
package com.apptimize;

import android.content.Context;

/**
 * Keeps the customer user id in the preferences.
 */
class UserIdStore {
    static void save(Context context, String userId) {
        PreferenceStore.getInstance().edit(context, new UserIdPrefsWriter(userId));
    }
}
