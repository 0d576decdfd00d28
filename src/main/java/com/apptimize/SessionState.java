/*
 * Each time authentication is reported, writes one event-log line holding the tag and the current
 * time.
 */
package com.apptimize;

/** The protocol's session with the server: its authentication is noted in the event log. */
final class SessionState {

	static final String TAG = SessionState.class.getSimpleName();

	private SessionState() {
	}

	static void onAuthenticated() {
		EventLogger.record(TAG + ' ' + TimeSource.now());
	}
}
