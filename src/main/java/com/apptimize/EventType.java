/*
 * Plain constants with no data; the reporter logs them by name, so renaming one changes what the
 * event log shows.
 */
package com.apptimize;

/** The kinds of events that the library reports through its error reporter. */
public enum EventType {
	CERTIFICATE_MISMATCH,
	CHECKSUM_MISMATCH,
	CLASS_NOT_FOUND,
	EXCLUDED,
	HOOK_FAILURE,
	LOCK_FAILED,
	SNAPSHOT_LOADED,
	STATE_MISMATCH,
	WRONG_PROCESS
}
