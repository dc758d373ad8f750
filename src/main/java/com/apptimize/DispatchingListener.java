/*
 * Wraps an AppStateListener so that it is not called directly. Each background or foreground
 * callback is packed into a Runnable and handed to the dispatcher's serializeRun, so the listener
 * runs in whatever order and on whatever thread the dispatcher gives its serialized work.
 */
package com.apptimize;

import android.app.Activity;

/**
 * Hands an app-state change to its listener through the dispatcher, serialized with the library's other work.
 */
class DispatchingListener implements AppStateListener {
    private final TaskDispatcher dispatcher;
    final AppStateListener listener;

    DispatchingListener(TaskDispatcher dispatcher, AppStateListener listener) {
        this.dispatcher = dispatcher;
        this.listener = listener;
    }

    @Override
    public void onBackground() {
        dispatcher.serializeRun(new Runnable() {
            @Override
            public void run() {
                listener.onBackground();
            }
        });
    }

    @Override
    public void onForeground(final Activity activity) {
        // The anonymous runnable captures the activity, which is why the parameter is final. The
        // listener gets that same instance whenever the runnable runs.
        dispatcher.serializeRun(new Runnable() {
            @Override
            public void run() {
                listener.onForeground(activity);
            }
        });
    }
}
