/*
 * Runs each task synchronously on the calling thread and ignores the context, so both methods
 * behave alike.
 */
package com.apptimize;

public class ImmediateExecutor implements Dispatcher {

    @Override
    public void execute(TaskContext context, Runnable runnable) {
        runnable.run();
    }

    @Override
    public void executeImmediately(TaskContext context, Runnable runnable) {
        runnable.run();
    }
}
