/*
 * Wall-clock milliseconds since the epoch, taken from System.currentTimeMillis.
 */
package com.apptimize;

/** The clock that the protocol stamps its messages with. */
final class TimeSource {

	private TimeSource() {
	}

	static long now() {
		return System.currentTimeMillis();
	}
}
