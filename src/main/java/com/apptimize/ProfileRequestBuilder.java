/*
 * An ActionBuilder for a given payload type; self returns this, for chaining.
 */
package com.apptimize;

class ProfileRequestBuilder extends ActionBuilder<ProfileRequestBuilder> {
    ProfileRequestBuilder(PayloadType type) {
        super(type);
    }

    @Override
    protected ProfileRequestBuilder self() {
        return this;
    }
}
