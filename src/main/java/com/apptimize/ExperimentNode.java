/*
 * ExperimentTargeting implements this, and FilteringVisitor evaluates only the primary rules.
 */
package com.apptimize;

import java.util.List;

/**
 * A model node that carries targeting rules: the primary ones and the secondary ones.
 */
public interface ExperimentNode {
    List<RuleEntry> getPrimaryRules();

    List<RuleEntry> getSecondaryRules();
}
