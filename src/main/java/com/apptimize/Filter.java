package com.apptimize;

import java.util.List;

/**
 * A filter node that is evaluated through a {@link RuleVisitor}.
 */
public interface Filter {

    /**
     * Evaluate this filter
     * @return the visitor's result
     */
    boolean accept(RuleVisitor visitor);


    /**
     * An object can have children filters
     * @return a list of filter children
     */
    List<Filter> getChildren();
}
