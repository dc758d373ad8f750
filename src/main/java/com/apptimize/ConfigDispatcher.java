/*
 * Acts as a step in ConfigHolder's dispatch chain. For a segment, it works out which key-list
 * addresses the segment needs, fetches each on the holder's executor and reports each result to a
 * counting listener that runs the next step. Other contexts, and the immediate path, run the next
 * step at once.
 */
package com.apptimize;

import java.net.HttpURLConnection;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * ConfigHolder's step in the processing of an experiment: it fetches the key lists of a segment before the next step.
 */
class ConfigDispatcher implements Dispatcher {
    final ConfigHolder owner;

    ConfigDispatcher(ConfigHolder owner) {
        this.owner = owner;
    }

    // Fetches the key lists that the segment's rules name (on the holder's executor) and runs the next step
    // once every fetch has ended; a failed fetch counts as ended.
    @Override
    public void execute(TaskContext context, Runnable runnable) {
        // Contexts other than segments need no key lists and go straight on.
        if (!(context instanceof Segment)) {
            runnable.run();
            return;
        }
        Set<String> urls = ConfigHolder.evaluate((Segment) context, owner.evaluator.buildEvaluationContext());
        // This runs before the empty check, so the holder receives the address set even when
        // nothing needs fetching.
        owner.retainVariants(urls);
        if (urls.isEmpty()) {
            runnable.run();
            return;
        }
        // The counter starts at the number of addresses; each fetch below reports exactly once, as
        // a change or a removal.
        final ChangeListener counter = new FetchCountingListener(this, new AtomicInteger(urls.size()), runnable, FailurePolicy.ABORT);
        for (final String url : urls) {
            owner.executor.execute(new Runnable() {
                public void run() {
                    owner.fetcher.fetchKeys(url, new ResponseCallback<Set<String>>() {
                        public void onSuccess(Set<String> keys, HttpURLConnection connection) { found(keys); }
                        @SuppressWarnings("unchecked")
                        public void onNotModified() { found((Set<String>) owner.fetcher.store.get(url)); }
                        public void onFailure() { counter.onValueRemoved(url); }
                        public void onSkip() { counter.onValueRemoved(url); }

                        private void found(Set<String> keys) {
                            // Null keys are treated as a failed fetch.
                            if (keys == null) counter.onValueRemoved(url);
                            else counter.onValuesChanged(url, keys);
                        }
                    });
                }
            });
        }
    }

    /**
     * Skips fetching entirely and runs the next step on the caller's thread.
     */
    @Override
    public void executeImmediately(TaskContext context, Runnable runnable) {
        runnable.run();
    }
}
