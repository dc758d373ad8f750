/*
 * Registers one dispatcher with the Application for the process's activity callbacks and keeps the
 * library listeners those callbacks go to. register adds listeners, and shutdown both unregisters
 * the dispatcher and forgets the listeners.
 */
package com.apptimize;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's activity lifecycle, fanned out to the library's listeners. An activity that is already running when
 * the library starts is replayed to them as created and resumed.
 */
class ActivityLifecycleSource {
    /**
     * Copy-on-write, so iterating the list while register or shutdown runs on another thread sees
     * a stable snapshot.
     */
    final List<ActivityCallbacks> listeners = new CopyOnWriteArrayList<>();
    private final Application application;
    private final ActivityLifecycleDispatcher dispatcher;

    ActivityLifecycleSource(Context context) {
        // The cast requires that the context's application context is an Application; otherwise it
        // throws ClassCastException.
        this.application = (Application) context.getApplicationContext();
        this.dispatcher = new ActivityLifecycleDispatcher(this);
        application.registerActivityLifecycleCallbacks(dispatcher);
        // Only a context that is itself an Activity is posted to the main looper for replay.
        if (context instanceof Activity) {
            new Handler(Looper.getMainLooper()).post(new ActivityResumeTask(this, dispatcher, (Activity) context));
        }
    }

    void register(ActivityCallbacks callbacks) {
        listeners.add(callbacks);
    }

    void shutdown() {
        application.unregisterActivityLifecycleCallbacks(dispatcher);
        listeners.clear();
    }
}
