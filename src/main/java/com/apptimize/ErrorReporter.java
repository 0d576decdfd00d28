/*
 * Every diagnostic goes through report, which picks the log form from the payload and then writes
 * the type name and the payload to the event log; the other methods only forward to it.
 */
package com.apptimize;

import java.util.Map;

/**
 * The library's sink for the diagnostic events its parts hand in (wrong process, lock failure,
 * state and checksum mismatches, hook failures, snapshot and certificate events): each is logged
 * and written to the event log. report, recordEvent, reportEvent and dispatch are one call under
 * the names its callers use.
 */
public class ErrorReporter {

	static final String TAG = ErrorReporter.class.getSimpleName();

	public void report(EventType type) {
		report(type, null);
	}

	public void report(EventType type, Object payload) {
		// A throwable payload is passed as the log's exception so its stack trace is kept, any
		// other payload is appended to the message text, and a null payload logs the type alone.
		if (payload instanceof Throwable) {
			Logger.warn(TAG, String.valueOf(type), (Throwable) payload);
		} else {
			Logger.warn(TAG, payload == null ? String.valueOf(type) : type + ": " + payload);
		}
		// Every event reaches the event log, whatever its payload, after the warning has been
		// logged.
		EventLogger.logValue(String.valueOf(type), payload);
	}

	public void recordEvent(EventType type) {
		report(type, null);
	}

	public void recordEvent(EventType type, Map<String, ?> data) {
		report(type, data);
	}

	public void reportEvent(EventType type, Object payload) {
		report(type, payload);
	}

	public void dispatch(EventType type, Object payload) {
		report(type, payload);
	}
}
