/*
 * Combines two rule visitors as a logical OR over a Filter: the filter matches when accepting
 * either visitor returns true.
 */
package com.apptimize;

public class EitherFilter extends ConditionVisitorBase {
	protected RuleVisitor first;
	protected RuleVisitor second;

	public EitherFilter(RuleVisitor first, RuleVisitor second) {
		this.first = first;
		this.second = second;
	}

	@Override
	public boolean matches(Filter ruleSource) {
		// Java will shortcircuit this...
		return ruleSource.accept(first) || ruleSource.accept(second);
	}
}
