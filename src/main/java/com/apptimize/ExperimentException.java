/*
 * A checked exception that carries only a message, for experiment failures.
 */
package com.apptimize;

public class ExperimentException extends Exception {
    public ExperimentException(String msg) {
        super(msg);
    }
}
