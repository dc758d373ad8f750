package com.apptimize;

public class DefaultVisitor implements FilterVisitor {

    @Override
    public boolean visit(Segment segment) {
        return true;
    }

    @Override
    public boolean visit(ExperimentRule experimentRule) {
        return true;
    }

    @Override
    public boolean visit(Filter2 filter) {
        return true;
    }

    @Override
    public boolean visit(ExperimentTargeting targeting) {
        return true;
    }

    @Override
    public boolean visit(Trigger trigger) {
        return true;
    }

    @Override
    public boolean visit(ActionItem actionItem) {
        return true;
    }

    @Override
    public boolean visit(FilterNode node) {
        return true;
    }

    @Override
    public boolean visit(FilterEntry entry) {
        return true;
    }
}
