/*
 * A map copied from the one given when constructed, so later changes to that map do not reach it.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;

/**
 * A record handed to the manager from outside (a hook's result) to be uploaded with its own.
 */
public class PendingRecord extends HashMap<String, Object> {
    public PendingRecord(Map<String, Object> values) {
        super(values);
    }
}
