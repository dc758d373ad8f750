package com.apptimize;

import android.app.Activity;

import java.util.Collections;

class LifecycleListener2 implements LifecycleCallbacks {
    final ExperimentManager manager;

    LifecycleListener2(ExperimentManager manager) {
        this.manager = manager;
    }

    @Override
    public void onAppBackgrounded() {
        if (manager.shutdown) {
            return;
        }
        manager.eventRecorder.flush();
        manager.syncer.sync();

        manager.adjustActivityCount(-1);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (manager.shutdown) {
            return;
        }
        manager.eventRecorder.markActivity();

        if (!manager.trackingEnabled || DeviceInfo.isExplicitlyEnabled(activity)) {
            manager.processUpdates(Collections.EMPTY_MAP,
                    Collections.EMPTY_MAP);
        }
        manager.adjustActivityCount(1);
    }

    /**
     * @param activity the paused activity
     */
    @Override
    public void onActivityPaused(Activity activity) {
        if (manager.shutdown) {
            return;
        }
        manager.eventRecorder.markActivity();
        manager.adjustActivityCount(1);
    }
}
