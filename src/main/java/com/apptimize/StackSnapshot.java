/*
 * An immutable holder of two stack texts, each paired with a count; it does no formatting or
 * checking of its own.
 */
package com.apptimize;

/** The stacks captured when the main thread stopped answering: those reported, and the others. */
class StackSnapshot {

	final String included;
	final int includedCount;
	final String excluded;
	final int excludedCount;

	StackSnapshot(String included, int includedCount, String excluded, int excludedCount) {
		this.included = included;
		this.includedCount = includedCount;
		this.excluded = excluded;
		this.excludedCount = excludedCount;
	}
}
