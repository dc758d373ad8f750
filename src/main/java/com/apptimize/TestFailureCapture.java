/*
 * Supplier that runs an AssignmentCallback through TaskDispatcher.executeSerialized and returns
 * the RuntimeException the callback stored, if any.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

final class TestFailureCapture
        implements Supplier<RuntimeException>
{
    final ApptimizeTest test;
    final String testName;
    final ApptimizeOptions options;

    TestFailureCapture(ApptimizeTest test, String testName, ApptimizeOptions options)
    {
        this.test = test;
        this.testName = testName;
        this.options = options;
    }

    @Override
    public RuntimeException get()
    {
        // The reference lets the callback hand back an exception from whatever thread it runs on;
        // it starts as null, so get returns null if nothing was stored by the time
        // executeSerialized returns.
        final AtomicReference<RuntimeException> exception = new AtomicReference<RuntimeException>();

        TaskDispatcher.executeSerialized(
            new AssignmentCallback(this, exception)
        );

        return exception.get();
    }

}
