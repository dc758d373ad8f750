/*
 * Caches the supplier's checksum: refresh reads it into hash, and getHash returns that value
 * without calling the supplier. The hash is zero before the first refresh.
 */
package com.apptimize;

/**
 * The last checksum read from one replicated store, compared with the checksums other processes send.
 */
class EnvironmentCache {
    private final Supplier<Long> checksum;
    private long hash;

    EnvironmentCache(Supplier<Long> checksum) {
        this.checksum = checksum;
    }

    void refresh() {
        hash = checksum.get();
    }

    long getHash() {
        return hash;
    }
}
