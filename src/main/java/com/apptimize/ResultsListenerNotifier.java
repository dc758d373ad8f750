package com.apptimize;

class ResultsListenerNotifier implements Runnable {
    final SyncResultTask syncResultTask;

    ResultsListenerNotifier(SyncResultTask syncResultTask) {
        this.syncResultTask = syncResultTask;
    }

    /**
     * When an object implementing interface <code>Runnable</code> is used to create a thread, starting the thread
     * causes the object's <code>run</code> method to be called in that separately executing thread.
     * <p>
     * The general contract of the method <code>run</code> is that it may take any action whatsoever.
     *
     * @see Thread#run()
     */
    @Override
    public void run() {
        int flag = ControlFlags.loopFlag;
        for (ResultsListener listener : syncResultTask.stateSyncer.listeners) {
            listener.onResult(!syncResultTask.stateSyncer.hasCustomStore(), syncResultTask.newResults);
            if (flag != 0) {
                break;
            }
        }
    }
}
