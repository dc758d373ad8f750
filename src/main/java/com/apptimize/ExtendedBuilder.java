/*
 * Concrete ExperimentQueryBuilder with no fields of its own; self returns this to close the
 * generic type.
 */
package com.apptimize;

class ExtendedBuilder extends ExperimentQueryBuilder<ExtendedBuilder> {
    protected ExtendedBuilder(PayloadType config) {
        super(config);
    }

    @Override
    protected ExtendedBuilder self() {
        return this;
    }
}
