/*
 * Holds an environment tracker with start, end and duration values in milliseconds. The duration
 * is stored as given, not computed from start and end.
 */
package com.apptimize;

class TimingRecord {
	public long startMillis;
	public long endMillis;
	public long durationMillis;
	final EnvironmentTracker tracker;

	TimingRecord(EnvironmentTracker tracker, long startMillis, long endMillis, long durationMillis) {
		this.tracker = tracker;
		this.startMillis = startMillis;
		this.endMillis = endMillis;
		this.durationMillis = durationMillis;
	}
}
