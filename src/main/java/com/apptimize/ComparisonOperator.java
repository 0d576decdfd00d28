/*
 * Lists the condition operators. fromString maps a JSON name to one exactly and case-sensitively,
 * and any unknown or null name becomes UNKNOWN, so a bad operator never throws.
 */
package com.apptimize;

/** The operators of a targeting condition; a condition's JSON names its operator by the constant's name. */
public enum ComparisonOperator {
    EQUALS,
    NOT_EQUALS,
    MATCHES,
    NOT_MATCHES,
    GREATER_THAN,
    GREATER_OR_EQUAL,
    LESS_THAN,
    LESS_OR_EQUAL,
    IS_TRUE,
    MAP_MATCHES,
    IN,
    NOT_IN,
    INTERSECTS,
    AND,
    OR,
    NOT,
    IS_UNDETERMINED,
    IS_DETERMINED,
    VALUE_ABSENT,
    VALUE_PRESENT,
    KEY_PRESENT,
    KEY_ABSENT,
    VALID_OPERATOR,
    INVALID_OPERATOR,
    UNKNOWN;

    /** The operator with the given name, or UNKNOWN for anything else (null included). */
    public static ComparisonOperator fromString(String name) {
        if (name == null) {
            return UNKNOWN;
        }
        try {
            // valueOf is case-sensitive: "EQUALS" gives EQUALS, while "equals" falls through to
            // UNKNOWN.
            return valueOf(name);
        } catch (IllegalArgumentException ex) {
            return UNKNOWN;
        }
    }
}
