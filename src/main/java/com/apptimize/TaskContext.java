package com.apptimize;

/**
 * What a Dispatcher runs work for: an experiment being processed.
 */
public interface TaskContext {
}
