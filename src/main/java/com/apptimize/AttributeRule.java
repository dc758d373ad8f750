/*
 * Evaluates a rule body only when a named attribute value resolves to an id through the filter,
 * and keeps that id visible while the evaluation runs. evaluate sets resolvedId, runs the
 * inherited collection evaluation, then puts the earlier id back, so resolvedIdOf reports the id
 * of whichever evaluation is currently running.
 */
package com.apptimize;

/**
 * A composite rule that is satisfied when a specific attribute has a
 * specific value.
 */
class AttributeRule extends RuleCollection
{
    private final static String logTag;

    private final String attributeName;
    private final String attributeValue;
    /**
     * Null outside an evaluation; it holds the id resolved by the innermost evaluate call in
     * progress.
     */
    private Integer resolvedId = null;

    public AttributeRule(String attributeName, String attributeValue, RuleVisitor bodyVisitor)
    {
        super(bodyVisitor);
        this.attributeName = attributeName;
        this.attributeValue = attributeValue;
    }

    @Override
    public boolean evaluate(BucketFilter filter)
    {
        // Saving the id here and restoring it in finally means a nested evaluation of the same
        // rule cannot leave a stale id behind, even if the body throws.
        Integer previousId = this.resolvedId;
        try {
            this.resolvedId = filter.resolveId(this.attributeName, this.attributeValue);
            // An unresolved attribute fails the rule without running the body.
            if (this.resolvedId == null)
            {
                Log2.debugAltTag(StateSyncer.TAG, logTag);
                return false;
            }
            // The inherited result is ignored; once the id resolves, this rule reports true.
            super.evaluate(filter);
            return true;
        } finally {
            this.resolvedId = previousId;
        }
    }

    @Override
    public boolean isApplicable(ExperimentRule rule)
    {
        return true;
    }

    @Override
    public boolean isEligible(ExperimentTargeting targeting) {
        return true;
    }

    // Exposes the id resolved by the evaluation in progress.
    static Integer resolvedIdOf(AttributeRule rule)
    {
        return rule.resolvedId;
    }

    // The stored string is XOR-masked with a repeating five-value key.
    static
    {
        char[] c = "".toCharArray();
        for (int j = 0; j < c.length; j++)
        {
            int m;
            switch (j % 5)
            {
                case 0:
                    m = 18;
                    break;
                case 1:
                    m = 85;
                    break;
                case 2:
                    m = 72;
                    break;
                case 3:
                    m = 12;
                    break;
                default:
                    m = 50;
            }
            c[j] = (char) (c[j] ^ m);
        }
        logTag = new String(c).intern();
    }
}
