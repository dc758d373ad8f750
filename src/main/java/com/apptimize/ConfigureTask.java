/*
 * Runnable that, when run, starts setup of the core config with a callback built around this
 * task's properties and context.
 */
package com.apptimize;

import android.content.Context;

import java.util.Properties;

final class ConfigureTask implements Runnable {
    final Properties configurableProperties;
    final Context context;

    ConfigureTask(Properties configurableProperties,
                  Context context) {
        this.configurableProperties = configurableProperties;
        this.context = context;
    }

    @Override
    public void run() {
        Apptimize.core.getConfig().setup(new ConfigureCallback(this));
    }
}
