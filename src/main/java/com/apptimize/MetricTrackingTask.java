/*
 * Forwards a metric held by a DeferredMetricTask to the SDK core when run. The name and value are
 * read from the owner at run time, not at construction. The task stops early and logs a warning if
 * the core has not been set up or the metric has no name.
 */
package com.apptimize;

class MetricTrackingTask implements Runnable
{
    final DeferredMetricTask owner;

    MetricTrackingTask(DeferredMetricTask owner)
    {
        this.owner = owner;
    }

    @Override
    public void run()
    {
        // A true result from the logger ends the task before any tracking happens.
        if (Apptimize.logger != null && Apptimize.logger.log(ApptimizeOptions.LogLevel.VERBOSE, Apptimize.TAG, strings[2]))
        {
            return;
        }
        if (Apptimize.core == null)
        {
            Log2.warningAltTag(Apptimize.TAG, strings[0]);
            return;
        }
        // A null metric name is rejected here, so trackMetric never receives one.
        if (this.owner.metricName == null)
        {
            Log2.warningAltTag(Apptimize.TAG, strings[1]);
            return;
        }

        // Passes the owner's value unchanged alongside the name.
        Apptimize.core.trackMetric(this.owner.metricName, this.owner.value);
    }

    private static final String[] strings;

    // Each stored string is XOR-masked with a repeating five-value key.
    static
    {
        String[] s = new String[]{
                "",
                "",
                ""
        };
        String[] d = new String[s.length];
        char[] c;
        for (int i = 0; i < s.length; i++)
        {
            c = s[i].toCharArray();
            for (int j = 0; j < c.length; j++)
            {
                int m;
                switch (j % 5)
                {
                    case 0:
                        m = 71;
                        break;
                    case 1:
                        m = 108;
                        break;
                    case 2:
                        m = 25;
                        break;
                    case 3:
                        m = 23;
                        break;
                    default:
                        m = 72;
                }
                c[j] = (char) (c[j] ^ m);
            }
            d[i] = new String(c).intern();
        }
        strings = d;
    }
}
