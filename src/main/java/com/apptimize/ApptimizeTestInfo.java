/*
 * Carries one enrolled test's names, ids, dates, and cycle and phase numbers. All of these are
 * final and set once by the package-private constructor, so apps receive instances but cannot
 * create them. Only the test name, the variant name and the participated flag have public getters.
 */
package com.apptimize;

import java.util.Date;

/**
 * What the user sees of one experiment they are enrolled in.
 */
public class ApptimizeTestInfo {
    private final String testName;
    private final long enrolledVariantId;
    private final String enrolledVariantName;
    private final long testId;
    private final Date lastParticipated;
    private final Date firstParticipated;
    private final boolean participated;
    private final int cycle;
    private final int phase;
    private final int participationPhase;

    /**
     * The ten arguments are stored as given, with no checks or copies, so the Date objects are
     * shared with the caller.
     */
    ApptimizeTestInfo(String testName, long enrolledVariantId, String enrolledVariantName, long testId,
                      Date lastParticipated, Date firstParticipated, boolean participated, int cycle, int phase,
                      int participationPhase) {
        this.testName = testName;
        this.enrolledVariantId = enrolledVariantId;
        this.enrolledVariantName = enrolledVariantName;
        this.testId = testId;
        this.lastParticipated = lastParticipated;
        this.firstParticipated = firstParticipated;
        this.participated = participated;
        this.cycle = cycle;
        this.phase = phase;
        this.participationPhase = participationPhase;
    }

    public String getTestName() {
        return testName;
    }

    public String getEnrolledVariantName() {
        return enrolledVariantName;
    }

    /**
     * Returns the flag as it was passed in; it is not derived from the dates.
     */
    public boolean userHasParticipated() {
        return participated;
    }
}
