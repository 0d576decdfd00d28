/*
 * Lets a ForegroundListener subscribe to foreground and background changes, and reports whether
 * the app is paused.
 */
package com.apptimize;

/** Where the app's foreground and background changes come from (the activity lifecycle tracker). */
public interface LifecycleSource {

	void addListener(ForegroundListener listener);

	/** True while no activity of the app is in the foreground. */
	boolean isPaused();
}
