/*
 * Lifecycle phases that the tracker last told its listeners about.
 */
package com.apptimize;

/** The last lifecycle change that listeners were told about, replayed to new listeners. */
enum ActivityPhase {
	NONE,
	STARTED,
	RESTARTED,
	BACKGROUND
}
