/*
 * A two-valued choice; code that switches on it has to handle both ABORT and IGNORE.
 */
package com.apptimize;

/**
 * What a failed fetch of one key's values does to the fetches counted with it: ABORT counts it as done.
 */
enum FailurePolicy {
    ABORT,
    IGNORE
}
