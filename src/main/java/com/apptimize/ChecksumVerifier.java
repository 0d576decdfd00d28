/*
 * Holds both checksums with the bus and the feature name. verify returns true on a match;
 * otherwise it hands a ChecksumMismatchTask to the dispatcher under the bus's tag and returns
 * false.
 */
package com.apptimize;

/**
 * Compares the checksum that the service sent for a feature with the one this process computes;
 * a mismatch is logged and reported through the bus's error reporter (ChecksumMismatchTask).
 */
class ChecksumVerifier {

	final EventBus bus;
	final String name;
	final long msgChecksum;
	final long myChecksum;

	ChecksumVerifier(EventBus bus, String name, long msgChecksum, long myChecksum) {
		this.bus = bus;
		this.name = name;
		this.msgChecksum = msgChecksum;
		this.myChecksum = myChecksum;
	}

	/** Returns whether the checksums agree; reports them when they don't. */
	boolean verify() {
		if (msgChecksum == myChecksum) {
			return true;
		}
		Dispatcher.run(EventBus.TAG, new ChecksumMismatchTask(this));
		return false;
	}
}
