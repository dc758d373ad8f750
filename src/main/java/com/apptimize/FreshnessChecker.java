package com.apptimize;

/**
 * A step of the pipeline that judges whether the client state is fresh.
 */
public interface FreshnessChecker {
}
