package com.apptimize;

/**
 * Base for builders that carry no data of their own.
 */
public abstract class ActionBuilder<T extends ActionBuilder<T>> extends BaseBuilder<T, ProfileRequest> {
    public ActionBuilder(PayloadType config) {
        super(config);
    }

    @Override
    public ProfileRequest build() {
        return new ProfileRequest(this);
    }
}
