/*
 * Holds one string constant naming a rule type; no instances can be made.
 */
package com.apptimize;

/** The types a rule record may name. */
final class ElementType {
    /** A rule the parser logs when it reads one. */
    static final String flagged = "flagged";

    private ElementType() {
    }
}
