/*
 * Checks names against a letter-first pattern: for example a1_b passes, 1a and _x fail, and null
 * returns false without matching.
 */
package com.apptimize;

class KeyValidator {
    /** Whether the name can name a resource: a letter, then letters, digits or underscores. */
    static boolean isValid(String name) {
        return name != null && name.matches("[A-Za-z][A-Za-z0-9_]*");
    }
}
