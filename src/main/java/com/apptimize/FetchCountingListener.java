/*
 * Counts down a shared counter as fetches report back. Each received set is stored on the
 * dispatcher's owner, and the completion callback is posted to the primary service when the count
 * reaches zero. A removed key counts down only under the ABORT failure policy, where it also logs
 * a warning. Under other policies the count is unchanged, so completion waits for the remaining
 * value events.
 */
package com.apptimize;

import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

class FetchCountingListener implements ChangeListener
{
    final ConfigDispatcher job;
    final AtomicInteger fetchesRemaining;
    final Runnable completionCallback;
    final FailurePolicy failurePolicy;

    FetchCountingListener(ConfigDispatcher job, AtomicInteger fetchesRemaining, Runnable completionCallback, FailurePolicy failurePolicy) {
        this.job = job;
        this.fetchesRemaining = fetchesRemaining;
        this.completionCallback = completionCallback;
        this.failurePolicy = failurePolicy;
    }

    private static final String message = decode("");

    // XORs each character with a repeating five-value mask.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int n = 0; n < chars.length; n++) {
            int mask;
            switch (n % 5) {
                case 0:
                    mask = 107;
                    break;
                case 1:
                    mask = 78;
                    break;
                case 2:
                    mask = 101;
                    break;
                case 3:
                    mask = 120;
                    break;
                default:
                    mask = 59;
                    break;
            }
            chars[n] = (char) (chars[n] ^ mask);
        }
        return new String(chars).intern();
    }

    @Override
    public void onValuesChanged(final String key, final Set<String> value) {
        job.owner.putSet(key, value);

        // decrementAndGet makes the check atomic, so only the decrement that reaches zero posts
        // the callback. Starting at 2, two changes post it once; a third would go to -1 and post
        // nothing.
        if (fetchesRemaining.decrementAndGet() == 0) {
            job.owner.primaryService.post(completionCallback);
        }
    }

    @Override
    public void onValueRemoved(String key) {
        if (failurePolicy == FailurePolicy.ABORT) {
            Log2.warningAltTag(ConfigHolder.logTag, message);
            if (fetchesRemaining.decrementAndGet() == 0) {
                job.owner.primaryService.post(completionCallback);
            }
        }
    }
}
