/*
 * Runs later with a participant's expected hash: it refreshes that participant's cache, reads its
 * hash, and records a VARIABLE_MISMATCH event if the two still differ.
 */
package com.apptimize;

/**
 * Checks again, some time after a checksum from another process differed from this one's, whether this process's
 * store has caught up; if not, the two have parted and the mismatch is reported.
 */
class MismatchCheckTask implements Runnable {
    final ServiceSession session;
    final String participantId;
    final long expected;
    final long actual;

    MismatchCheckTask(ServiceSession session, String participantId, long expected, long actual) {
        this.session = session;
        this.participantId = participantId;
        this.expected = expected;
        this.actual = actual;
    }

    @Override
    public void run() {
        EnvironmentCache cache = session.settings.forParticipant(participantId).cache();
        long hash;
        // The refresh and the read happen under the cache's lock, so no other refresh can change
        // the hash in between.
        synchronized (cache) {
            cache.refresh();
            hash = cache.getHash();
        }
        if (hash != expected) {
            // The event carries the expected hash and the freshly read one; equal hashes record
            // nothing.
            session.eventSink.recordWithData(EventType.VARIABLE_MISMATCH,
                    new ActionPayload(session, participantId, null, null, expected, hash));
        }
    }
}
