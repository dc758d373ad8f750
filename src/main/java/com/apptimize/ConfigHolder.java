/*
 * Holds a map from URL to a set of strings; the map is replaced as a whole on each change by an
 * unmodifiable copy. Changes made through putSet or retainVariants go through setVariants, which
 * records the new data and its checksum with the poller, and sync sends the current checksum
 * through the poller. The constructor registers ConfigPropertyHandler with a PropertyStore and
 * then loads properties; flush asks that store to schedule a delayed save. The static evaluate
 * method walks a segment tree to collect experiment keys.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;

public class ConfigHolder implements ReplicatedStore
{
    static final String logTag = ConfigHolder.class.getSimpleName();

    final ActivityTaskRunner taskRunner;
    final ApptimizeConfig primaryService;
    final ExecutorService executor;
    final ConfigFetcher fetcher;
    private final PropertyStore propertyStore;
    /**
     * Starts as an empty map and is only reassigned under the lock, never changed in place, so
     * getData can hand it out directly.
     */
    Map<String, Set<String>> data = Collections.emptyMap();
    private final ConfigDispatcher dispatcher;
    private Uploader poller;
    ChangeListener listener;
    // gives the FilterState that the dispatcher resolves the key-list URLs of new metadata with
    ExperimentManager evaluator;

    public Dispatcher getSink() {
        return dispatcher;
    }

    public synchronized void setListener(ChangeListener listener)
    {
        this.listener = listener;
    }

    public ConfigHolder(AppInfo appInfo, ApptimizeConfig primaryService, ConfigFetcher fetcher, ActivityTaskRunner taskRunner, ExecutorService executor) {
        this.propertyStore = new PropertyStore(this, appInfo, primaryService);
        this.fetcher = fetcher;
        this.dispatcher = new ConfigDispatcher(this);
        this.primaryService = primaryService;
        this.executor = executor;
        this.taskRunner = taskRunner;

        // The handler is registered before startListening, at the end of the constructor, loads
        // the properties.
        propertyStore.registerProperty(PropertyStore.objectStore, new ConfigPropertyHandler(this));

        try
        {
            // If the reflective method lookup fails, the error is logged and poller stays null.
            poller = new ReflectiveBinder(this)
                .bind("", ReflectiveBinder.declaredMethod(ConfigHolder.class, "", Map.class))
                .build(primaryService.getTracker());
        }
        catch (NoSuchMethodException e)
        {
            Log2.errorAltTag(logTag, "", e);
        }

        startListening();
    }

    @Override
    public synchronized long computeChecksum()
    {
        return CryptoUtils.hashMap(data);
    }

    @Override
    public synchronized void startListening()
    {
        propertyStore.loadProperties();
    }

    @Override
    public void flush()
    {
        propertyStore.scheduleDelayedSave();
    }

    @Override
    public void sync()
    {
        poller.sync(computeChecksum());
    }

    synchronized void retainVariants(Set<String> keysRetained)
    {
        // Copies, then filters, so the current map is never changed in place; keys missing from
        // keysRetained are dropped, and an empty set clears all data.
        Map<String, Set<String>> result = new HashMap<>(data);
        result.keySet().retainAll(keysRetained);
        setVariants(result);
    }

    private synchronized void setVariants(Map<String, Set<String>> d) {
        data = Collections.unmodifiableMap(new HashMap<>(d));
        // Each replacement is recorded together with the checksum of the new map.
        poller.record("", computeChecksum(), new Object[]{data});
    }

    public synchronized void putSet(String url, Set<String> set)
    {
        Map<String, Set<String>> result = new HashMap<>(data);
        // Replaces any existing set for the same URL.
        result.put(url, set);
        setVariants(result);
    }

    static Set<String> evaluate(Segment root, FilterState filterState)
    {
        try
        {
            ExperimentKeyCollector visitor = new ExperimentKeyCollector(filterState);
            final boolean matched = root.accept(new RecursiveConditionSet(visitor));
            if (matched)
            {
                throw new SegmentException("");
            }
            return ExperimentKeyCollector.getKeys(visitor);
        }
        catch (Throwable t)
        {
            // Any throwable, including the SegmentException above, is rethrown unchanged, so
            // checked exceptions reach callers without a throws clause.
            throw sneakyThrow(t);
        }
    }

    public synchronized Map<String, Set<String>> getData()
    {
        return data;
    }

    public ConfigAccessor newBuilder() {
        return new ConfigAccessor(this);
    }

    // Rethrows any throwable, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}
