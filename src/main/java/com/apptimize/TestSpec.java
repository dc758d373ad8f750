/*
 * Adds a test name and a method name to a variant value; type, value and the default flag pass
 * straight to VariantValue, and only the method name has a getter.
 */
package com.apptimize;

/**
 * A code-block variant: the method of the test that runs for it.
 */
public class TestSpec extends VariantValue {
    private final String testName;
    private final String methodName;

    public TestSpec(String testName, String methodName, boolean useDefault, Object value, String type) {
        super(type, value, useDefault);
        this.testName = testName;
        this.methodName = methodName;
    }

    public String getMethodName() {
        return methodName;
    }
}
