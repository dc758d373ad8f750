/*
 * execute follows the implementation's own scheduling. executeImmediately is the path for work
 * that must not wait.
 */
package com.apptimize;

/**
 * Runs work on behalf of a task context, either in its own way or right away.
 */
public interface Dispatcher {
    void execute(TaskContext context, Runnable runnable);

    void executeImmediately(TaskContext context, Runnable runnable);
}
