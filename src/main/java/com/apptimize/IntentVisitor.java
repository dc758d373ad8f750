/*
 * The value is null outside any rule. It becomes each ExperimentRule on entering it and goes back
 * to the enclosing rule on leaving.
 */
package com.apptimize;

/**
 * The experiment rule whose actions are being walked.
 */
class IntentVisitor extends GenericFilterBase<ExperimentRule, ExperimentRule> {
    IntentVisitor() {
        super(ExperimentRule.class, null);
    }

    @Override
    protected ExperimentRule matchesRange(ExperimentRule rule) {
        return rule;
    }
}
