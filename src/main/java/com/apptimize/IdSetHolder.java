/*
 * Lets callers read the held ids without knowing the result's concrete type.
 */
package com.apptimize;

import java.util.Set;

/**
 * A result that names the ids it holds.
 */
interface IdSetHolder {
    Set<Long> getIds();
}
