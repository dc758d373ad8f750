/*
 * A Runnable that, when it runs, passes the handoff's runnable to its owner's runInline.
 */
package com.apptimize;

class HandoffTask implements Runnable {
    final ThreadHandoff handoff;

    HandoffTask(ThreadHandoff handoff) {
        this.handoff = handoff;
    }

    @Override
    public void run() {
        handoff.owner.runInline(handoff.runnable);
    }
}
