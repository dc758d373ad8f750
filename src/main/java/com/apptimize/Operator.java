/*
 * Lists the operators targeting rules can name, with a lookup by exact name.
 */
package com.apptimize;

/**
 * The operators of a targeting rule; a name that is none of them reads as UNKNOWN.
 */
public enum Operator {
    EQUALS, NOT_EQUALS, MATCHES_REGEX, NOT_MATCHES_REGEX, GREATER_THAN, GREATER_OR_EQUAL, LESS_THAN, LESS_OR_EQUAL,
    IS_TRUE, ANY_MAP_MATCHES, IN_LIST, NOT_IN_LIST, INTERSECTS, AND, OR, NOT, IS_UNDEFINED, IS_DEFINED,
    VALUE_IS_NULL, VALUE_IS_NOT_NULL, KEY_EXISTS, KEY_NOT_EXISTS, OPERATOR_SUPPORTED, OPERATOR_UNSUPPORTED, UNKNOWN;

    public static Operator fromString(String name) {
        // Names are matched case-sensitively, so "equals" or a null name falls through to UNKNOWN
        // instead of throwing as valueOf would.
        for (Operator operator : values()) {
            if (operator.name().equals(name)) {
                return operator;
            }
        }
        return UNKNOWN;
    }
}
