/*
 * Resets SDK state when run: it clears the static state cache and pending user id, tears down the
 * current core if there is one, and when the controller's setupAgain flag is set runs setup again
 * with the same context, app key, options and properties, plus a freshly built device config.
 */
package com.apptimize;

import android.content.Context;

import java.util.HashMap;

class ResetRunnable implements Runnable {
    final SetupController controller;

    ResetRunnable(SetupController setupController) {
        this.controller = setupController;
    }

    @Override // java.lang.Runnable
    public void run() {
        Apptimize.stateCache = new HashMap();
        Apptimize.pendingUserId = null;
        if (Apptimize.core == null) {
            return;
        }
        // Context and app key are captured before tearDown; options and properties are read from
        // Apptimize.core after tearDown has run.
        Context context = Apptimize.core.getContext();
        String appKey = Apptimize.core.getAppKey();
        Apptimize.core.tearDown();
        if (!this.controller.setupAgain) {
            return;
        }
        Apptimize.setupInternal(context, appKey, DeviceInfo.createConfig(context), Apptimize.core.getOptions(), Apptimize.core.getProperties());
    }
}
