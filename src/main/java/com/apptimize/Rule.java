/*
 * A single accessor that returns the rule's key as an untyped Object.
 */
package com.apptimize;

/** The rule that an event is counted under; the server knows it by its key. */
public interface Rule {
	Object getKey();
}
