/*
 * Self-typed builder for ReportedIdsPayload bodies that adds a set of ids and a list of filters to
 * the BaseBuilder fields. Both are stored by reference, and build passes the builder itself to the
 * ReportedIdsPayload constructor.
 */
package com.apptimize;

import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class ExperimentQueryBuilder<T extends ExperimentQueryBuilder<T>>
        extends BaseBuilder<T, ReportedIdsPayload> {
    Set<Long> ids;
    List<ExperimentFilter> filters;

    public ExperimentQueryBuilder(PayloadType config) {
        super(config);
    }

    public T setIds(Set<Long> ids) {
        this.ids = ids;
        return self();
    }

    public T setFilters(List<ExperimentFilter> filters) {
        this.filters = filters;
        return self();
    }

    public T withParams(Map<String, Object> params) {
        // the parameters are ignored
        return self();
    }

    @Override
    public ReportedIdsPayload build() {
        return new ReportedIdsPayload(this);
    }
}
