package com.apptimize;

/**
 * Visitor that merges each ExperimentTargeting node's metadata into a ConfigBuilder, but only
 * while the provider installed by setEnabled returns true at visit time.
 */
class ParametersForwarder extends DefaultVisitor {

    private final ConfigBuilder builder;
    /**
     * Must be set through setEnabled before any targeting node is visited, because it is
     * dereferenced without a check.
     */
    private BooleanProvider enabled;

    public ParametersForwarder(ConfigBuilder builder) {
        this.builder = builder;
    }

    @Override
    public boolean visitExperimentTargeting(ExperimentTargeting rule) {
        if (enabled.get()) {
            builder.merge(rule.getMetadata());
        }
        return true;
    }

    /**
     * Installs the provider on the given forwarder and returns that same provider.
     */
    static BooleanProvider setEnabled(ParametersForwarder forwarder, BooleanProvider enabled) {
        forwarder.enabled = enabled;
        return enabled;
    }
}
