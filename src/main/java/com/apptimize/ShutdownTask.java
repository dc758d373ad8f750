/*
 * Stops the SDK's running parts in order: lifecycle monitor, scheduler, event uploader, then
 * config. Each component is null-checked, so shutdown also works on a partly started SDK.
 */
package com.apptimize;

final class ShutdownTask implements Runnable {

    public void run() {
        if (Apptimize.lifecycleMonitor != null)
            Apptimize.lifecycleMonitor.shutdown();
        if (Apptimize.core != null) {
            if (Apptimize.core.getScheduler() != null)
                Apptimize.core.getScheduler().shutdown();
            EventUploader eventUploader = Apptimize.core.getEventSink();
            if (eventUploader != null)
                eventUploader.stop();

            Config config = Apptimize.core.getConfig();
            if (config != null) {
                config.close();
            }
        }
    }
}
