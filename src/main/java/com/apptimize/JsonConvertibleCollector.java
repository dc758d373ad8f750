/*
 * Visitor that appends every ExperimentRule it meets to the caller's list, in visit order, and
 * returns true from each visit.
 */
package com.apptimize;

import java.util.List;

class JsonConvertibleCollector extends DefaultVisitor {
    final Segment segment;
    final List<JsonConvertible> convertibles;

    JsonConvertibleCollector(Segment segment, List<JsonConvertible> convertibles) {
        this.segment = segment;
        this.convertibles = convertibles;
    }

    @Override
    public boolean visitExperimentRule(ExperimentRule rule) {
        convertibles.add(rule);
        return true;
    }
}
