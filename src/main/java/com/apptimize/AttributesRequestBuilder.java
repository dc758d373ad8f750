/*
 * A concrete builder that closes the self type, so the chained setters return this class.
 */
package com.apptimize;

class AttributesRequestBuilder extends AttributesActionBuilder<AttributesRequestBuilder> {
    AttributesRequestBuilder(PayloadType type) {
        super(type);
    }

    @Override
    protected AttributesRequestBuilder self() {
        return this;
    }
}
