/*
 * Read-only pair of a Date and a label; the Date is stored as given, not copied, so later changes
 * to it show through getTimestamp.
 */
package com.apptimize;

import java.util.Date;

public class Timestamped {
    private final Date timestamp;
    private final String label;

    private Timestamped(Date timestamp, String label) {
        super();
        this.timestamp = timestamp;
        this.label = label;
    }

    Timestamped(Date timestamp, String label, EmptyHolder marker) {
        this(timestamp, label);
    }

    public Date getTimestamp() {
        return this.timestamp;
    }

    public String getLabel() {
        return this.label;
    }
}
