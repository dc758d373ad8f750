/*
 * Records one increment of a named metric when run. It first offers a verbose message to
 * Apptimize.logger, and if the logger returns true nothing else happens. Otherwise it logs a
 * warning and stops when Apptimize.core is absent or the tracker has no metric name, and calls
 * trackIncrement only when both are present.
 */
package com.apptimize;

class MetricLogRunnable implements Runnable {
    final MetricTracker tracker;
    private static final String[] strings = {decode(""), decode(""), decode("")};

    // Strings are stored XOR-masked with a repeating five-value key
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 5;
                    break;
                case 1:
                    mask = 72;
                    break;
                case 2:
                    mask = 110;
                    break;
                case 3:
                    mask = 88;
                    break;
                default:
                    mask = 3;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    MetricLogRunnable(MetricTracker metricTracker) {
        this.tracker = metricTracker;
    }

    @Override // java.lang.Runnable
    public void run() {
        // With no logger set this step is passed over; the boolean that log returns decides
        // whether tracking goes ahead.
        if (Apptimize.logger != null && Apptimize.logger.log(ApptimizeOptions.LogLevel.VERBOSE, Apptimize.TAG, strings[2])) {
            return;
        }
        if (Apptimize.core == null) {
            // Index 1 is the warning for a missing core and index 0 the one for a missing metric
            // name.
            Log2.warningAltTag(Apptimize.TAG, strings[1]);
        } else if (this.tracker.metricName == null) {
            Log2.warningAltTag(Apptimize.TAG, strings[0]);
        } else {
            Apptimize.core.trackIncrement(this.tracker.metricName);
        }
    }
}
