/*
 * The app's position between the initial, foreground, stopping and background states.
 */
package com.apptimize;

/** Where the app stands between foreground and background. */
enum AppState {
	INITIAL,
	FOREGROUND,
	STOPPING,
	BACKGROUND
}
