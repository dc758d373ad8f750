/*
 * Wraps one LifecycleCallbacks listener and forwards each of the three events inside a try block.
 * A RuntimeException thrown by the listener is reported and swallowed instead of reaching the
 * caller.
 */
package com.apptimize;

import android.app.Activity;

/**
 * Passes ActivityTracker's events on to one listener; a listener that throws is reported through the
 * RemoteConfigManager's log and keeps the others from missing the event.
 */
class LifecycleCallbacksWrapper implements LifecycleCallbacks {
    private static final String TAG = LifecycleCallbacksWrapper.class.getSimpleName();
    private final RemoteConfigManager remoteConfig;
    final LifecycleCallbacks listener;

    LifecycleCallbacksWrapper(RemoteConfigManager remoteConfig, LifecycleCallbacks listener) {
        this.remoteConfig = remoteConfig;
        this.listener = listener;
    }

    /**
     * Prefers the remote-config log. If there is no manager, or its log returns false, it falls
     * back to Log2.error with the throwable's stack trace.
     */
    private void report(Throwable t) {
        if (remoteConfig == null || !remoteConfig.log(ApptimizeOptions.LogLevel.ERROR, TAG, String.valueOf(t))) {
            Log2.error(TAG, String.valueOf(t), t);
        }
    }

    @Override
    public void onAppBackgrounded() {
        try {
            listener.onAppBackgrounded();
        } catch (RuntimeException e) {
            report(e);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        try {
            listener.onActivityStarted(activity);
        } catch (RuntimeException e) {
            report(e);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        try {
            listener.onActivityResumed(activity);
        } catch (RuntimeException e) {
            report(e);
        }
    }
}
