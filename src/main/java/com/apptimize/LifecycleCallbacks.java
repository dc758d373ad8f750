/*
 * Listener contract for app lifecycle events: backgrounding, an activity starting, and an activity
 * resuming.
 */
package com.apptimize;

import android.app.Activity;

/**
 * What ActivityTracker tells its listeners: the app went to the background, an activity started the app again
 * after it was in the background, an activity brought the app to the foreground.
 */
interface LifecycleCallbacks {
    void onAppBackgrounded();

    void onActivityStarted(Activity activity);

    void onActivityResumed(Activity activity);
}
