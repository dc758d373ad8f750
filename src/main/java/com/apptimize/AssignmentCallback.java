/*
 * Runs one code-block test and stores the RuntimeException it ends with in the shared reference
 * instead of throwing it.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

// Runs a code-block test: the mode's chosen variant, else the enrolled one, else the baseline
final class AssignmentCallback implements Runnable {
    final TestFailureCapture owner;
    final AtomicReference<RuntimeException> exception;

    AssignmentCallback(TestFailureCapture owner, AtomicReference<RuntimeException> exception) {
        this.owner = owner;
        this.exception = exception;
    }

    @Override
    public void run() {
        // Read once so that the null check and the later use see the same core.
        ApptimizeCore core = Apptimize.core;
        // Only while mode is set can the cached choice for this test name take over the run; a
        // null lookup falls through to the normal paths.
        String method = Apptimize.mode ? Apptimize.experimentCache.get(owner.testName) : null;
        if (method != null) {
            TestSpec spec = new TestSpec(owner.testName, method, false, null, null);
            exception.set(ApptimizeCore.runTestMethod(owner.test, spec, owner.testName, core == null ? null : core.getExperimentManager()));
        } else if (core == null) {
            try {
                owner.test.baseline();
            } catch (RuntimeException e) {
                exception.set(e);
            }
        } else {
            // Participation is reported only on this path, and before the core runs the test.
            Apptimize.fireUserStartedParticipation(owner.options, ParticipationSource.TEST);
            exception.set(core.runTest(owner.testName, owner.test));
        }
    }
}
