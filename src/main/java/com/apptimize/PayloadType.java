/*
 * Three kinds of body; each RequestBody carries one.
 */
package com.apptimize;

/**
 * The kind of request body a builder makes.
 */
public enum PayloadType {
    PROFILE, ATTRIBUTES, REPORTED_IDS
}
