/*
 * Subclasses are passed to Apptimize.runTest together with a test name.
 */
package com.apptimize;

/**
 * A code-block test: baseline() is the original code, and each variant is a public no-argument method of the
 * subclass named as the variant.
 */
public abstract class ApptimizeTest {
    public abstract void baseline();
}
