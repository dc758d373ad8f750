/*
 * An enum of seven value kinds, ending with UNKNOWN.
 */
package com.apptimize;

/**
 * What a rule compares: one value, a list, a set, a list of maps, sub-rules, or the attribute store.
 */
public enum ValueType {
    VALUE, LIST, SET, MAP, COMPOUND, STORE, UNKNOWN
}
