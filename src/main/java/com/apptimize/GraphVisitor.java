/*
 * The three visitors must be assigned, and positioned on the current trigger by the walk, before
 * visitTrigger runs; this class only reads their values.
 */
package com.apptimize;

/**
 * Traces, for each trigger walked, whether it was filtered, included and live; into the given builder, or
 * the verbose log when there is none.
 */
class GraphVisitor extends DefaultVisitor {
    private final StringBuilder out;
    FilteringVisitor filteringVisitor;
    IncludeVisitor includeVisitor;
    MetricVisitor metricVisitor;

    GraphVisitor(StringBuilder out) {
        this.out = out;
    }

    @Override
    public boolean visitTrigger(Trigger trigger) {
        // Writes one line per trigger: the variant id, the filtered value, the included value and
        // then the metric value, separated by single spaces.
        String line = trigger.getVariantId() + " " + filteringVisitor.getValue() + " " + includeVisitor.getValue() + " " + metricVisitor.get();
        if (out != null) {
            out.append(line).append('\n');
        } else {
            Log2.verbose(StateSyncer.TAG, line);
        }
        return true;
    }
}
