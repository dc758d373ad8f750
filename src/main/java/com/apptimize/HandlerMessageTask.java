/*
 * Runnable that, when run, passes its stored Message to the session's sendWithRetry on whichever
 * thread executes it.
 */
package com.apptimize;

import android.os.Message;

class HandlerMessageTask implements Runnable {
    final Message msg;
    final ServiceSession session;

    HandlerMessageTask(ServiceSession serviceSession, Message message) {
        session = serviceSession;
        msg = message;
    }

    @Override
    public void run() {
        session.sendWithRetry(msg);
    }
}
