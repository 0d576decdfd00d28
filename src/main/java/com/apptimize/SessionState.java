package com.apptimize;

/** The protocol's sessions with the server: how many times the server authenticated the connection, and when last. */
final class SessionState {

	private static int authentications;
	private static long authenticatedAt;

	private SessionState() {
	}

	static synchronized void onAuthenticated() {
		authentications++;
		authenticatedAt = TimeSource.now();
	}

	static synchronized int getAuthentications() {
		return authentications;
	}

	static synchronized long getAuthenticatedAt() {
		return authenticatedAt;
	}
}
