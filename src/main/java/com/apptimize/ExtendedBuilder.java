package com.apptimize;

class ExtendedBuilder extends QueryBuilderBase<ExtendedBuilder> {
    protected ExtendedBuilder(Config config) {
        super(config);
    }

    @Override
    protected ExtendedBuilder self() {
        return this;
    }
}
