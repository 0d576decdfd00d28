/*
 * Seven constants with no fields or behavior of their own.
 */
package com.apptimize;

/** The kind of operand a targeting condition's operator takes. */
public enum ValueKind {
    VALUE,
    LIST,
    SET,
    MAP,
    CONDITIONS,
    ATTRIBUTE,
    INVALID
}
