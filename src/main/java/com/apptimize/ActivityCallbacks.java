/*
 * Declares one method per lifecycle event, and each receives only the activity.
 * ActivityTrackerCallbacks is one implementation, and the lifecycle source keeps the registered
 * ones in its listener list.
 */
package com.apptimize;

import android.app.Activity;

/**
 * The activity lifecycle events that ActivityLifecycleSource fans out to its listeners.
 */
interface ActivityCallbacks {
    void onActivityCreated(Activity activity);

    void onActivityStarted(Activity activity);

    void onActivityResumed(Activity activity);

    void onActivityPaused(Activity activity);

    void onActivityStopped(Activity activity);

    void onActivitySaveInstanceState(Activity activity);

    void onActivityDestroyed(Activity activity);
}
