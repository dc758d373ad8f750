/*
 * The background callback receives no activity; the foreground callback receives the activity that
 * brought the app forward.
 */
package com.apptimize;

import android.app.Activity;

interface AppStateListener {
    void onBackground();

    void onForeground(Activity activity);
}
