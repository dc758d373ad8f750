package com.apptimize;

/**
 * The model of a JSON null.
 */
public class NullValue {
}
