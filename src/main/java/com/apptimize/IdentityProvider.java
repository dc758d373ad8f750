/*
 * The identity comes back as ExperimentOptions, where a null field means it is not set.
 */
package com.apptimize;

/**
 * Gives the options (ids, tags, overrides) that identify the user to targeting.
 */
public interface IdentityProvider {
    ExperimentOptions getIdentity();
}
