/*
 * A map of three entries, experimentId, cycle and phase, with the numbers boxed as Long and
 * Integer.
 */
package com.apptimize;

import java.util.HashMap;

/**
 * One enrollment as it is uploaded: the experiment, its cycle and its phase.
 */
class ParticipationRecord extends HashMap<String, Object> {
    ParticipationRecord(long experimentId, int cycle, int phase) {
        put("experimentId", experimentId);
        put("cycle", cycle);
        put("phase", phase);
    }
}
