/*
 * Names the scopes of attribute keys and converts keys to and from their scoped form.
 */
package com.apptimize;

import java.util.Locale;

/**
 * The scopes that attributes are kept in; each qualifies its keys with its own prefix.
 */
public enum AttributeScope {
    APPLICATION, USER, PROFILE, PARTICIPATION, SESSION, TARGETING, SEGMENT, DERIVED;

    static final AttributeScope DEFAULT_SCOPE = APPLICATION;

    String getPrefix() {
        // Locale.ROOT keeps the prefix the same under every device locale; USER gives "user.".
        return name().toLowerCase(Locale.ROOT) + '.';
    }

    /** The key without this scope's prefix, or null when the key is not in this scope. */
    String getUnqualifiedKey(String qualifiedKey) {
        // Example: on USER, "user.age" gives "age" and "session.age" gives null.
        return qualifiedKey.startsWith(getPrefix()) ? qualifiedKey.substring(getPrefix().length()) : null;
    }
}
