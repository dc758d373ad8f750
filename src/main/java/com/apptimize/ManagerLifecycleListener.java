/*
 * Drives ExperimentManager from app lifecycle events, and every callback does nothing after
 * shutdown. Starts and resumes mark activity and raise the active run count by one. Backgrounding
 * flushes recorded events, syncs, and then lowers the count.
 */
package com.apptimize;

import android.app.Activity;

import java.util.Collections;

class ManagerLifecycleListener implements LifecycleCallbacks {
    final ExperimentManager manager;

    ManagerLifecycleListener(ExperimentManager manager) {
        this.manager = manager;
    }

    @Override
    public void onAppBackgrounded() {
        if (manager.shutdown) {
            return;
        }
        manager.eventRecorder.flush();
        manager.syncer.sync();

        // The count is lowered only after the flush and sync calls.
        manager.adjustActiveRunCount(-1);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (manager.shutdown) {
            return;
        }
        manager.eventRecorder.markActivity();

        // Refreshes with empty attribute maps when tracking is off or the activity is explicitly
        // enabled; otherwise a resume does no refresh.
        if (!manager.trackingEnabled || DeviceInfo.isExplicitlyEnabled(activity)) {
            manager.refreshWithAttributes(Collections.EMPTY_MAP,
                    Collections.EMPTY_MAP);
        }
        manager.adjustActiveRunCount(1);
    }

    /**
     * @param activity the activity that brought the app back from the background
     */
    @Override
    public void onActivityStarted(Activity activity) {
        if (manager.shutdown) {
            return;
        }
        manager.eventRecorder.markActivity();
        manager.adjustActiveRunCount(1);
    }
}
