/*
 * An immutable triple of experiment id, test name and variant name, set once in the constructor
 * and read directly as fields within the package.
 */
package com.apptimize;

/**
 * An experiment the user is enrolled in, by name and variant.
 */
public class TestRecord {
    final long experimentId;
    final String testName;
    final String variantName;

    TestRecord(long experimentId, String testName, String variantName) {
        this.experimentId = experimentId;
        this.testName = testName;
        this.variantName = variantName;
    }
}
