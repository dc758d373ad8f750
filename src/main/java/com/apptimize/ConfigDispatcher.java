package com.apptimize;

/**
 * ConfigHolder's step in the processing of an experiment: it runs the next step on the calling thread.
 */
class ConfigDispatcher implements Dispatcher {
    final ConfigHolder owner;

    ConfigDispatcher(ConfigHolder owner) {
        this.owner = owner;
    }

    @Override
    public void execute(TaskContext context, Runnable runnable) {
        runnable.run();
    }

    @Override
    public void executeImmediately(TaskContext context, Runnable runnable) {
        runnable.run();
    }
}
