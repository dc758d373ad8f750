/*
 * One callback that takes an activity; ActivityCallbackTask runs it and ActivityHolder queues it.
 */
package com.apptimize;

import android.app.Activity;

interface ActivityListener {
    void onActivity(Activity activity);
}
