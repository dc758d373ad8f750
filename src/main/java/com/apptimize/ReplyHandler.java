/*
 * Dispatches messages on the given looper by their what code, reading the session's listener once
 * per message.
 */
package com.apptimize;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Handles what the service passes on from the library in the app's other processes: their store events and
 * checksums, and their live channel taking over (handshake) or letting go (disconnect).
 */
class ReplyHandler extends Handler {
    final ServiceSession session;

    ReplyHandler(ServiceSession session, Looper looper) {
        super(looper);
        this.session = session;
    }

    @Override
    public void handleMessage(Message msg) {
        LifecycleListener listener = session.listener;
        switch (msg.what) {
            case 1:
                // An event is first applied to the settings, and then the session checks the same
                // message for a checksum mismatch.
                session.settings.handleEvent(msg);
                session.checkMismatch(msg);
                break;
            case 3:
                session.scheduleCheck(msg);
                break;
            case 4:
                // With no listener registered, the pause is dropped; resume at code 5 is handled
                // the same way.
                if (listener != null) {
                    listener.onPause();
                }
                break;
            case 5:
                if (listener != null) {
                    listener.onResume();
                }
                break;
            default:
                // Other codes, 2 among them, go to Handler's default handling, which does nothing.
                super.handleMessage(msg);
        }
    }
}
