/*
 * Holds a binder and a view; when run, it calls dispatchEnter on the binder only if the view is
 * currently shown, and otherwise does nothing.
 */
package com.apptimize;

import android.view.View;

/**
 * Run on the view once it is laid out: a view that is shown tells its enter events.
 */
class ViewUpdateTask implements Runnable {
    final ViewBinder binder;
    final View view;

    ViewUpdateTask(ViewBinder binder, View view) {
        this.binder = binder;
        this.view = view;
    }

    @Override
    public void run() {
        if (view.isShown()) {
            binder.dispatchEnter();
        }
    }
}
