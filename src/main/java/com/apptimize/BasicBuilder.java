package com.apptimize;

/**
 * Builder that needs no fields beyond those of PriorityBuilder.
 */
class BasicBuilder extends PriorityBuilder<BasicBuilder> {
    protected BasicBuilder(PayloadType config) {
        super(config);
    }

    @Override
    protected BasicBuilder self() {
        return this;
    }
}
