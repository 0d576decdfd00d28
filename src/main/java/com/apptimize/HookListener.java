/*
 * Callbacks for a dialog or popup window being shown and dismissed, passed as Object.
 */
package com.apptimize;

/** Told by WindowHooks when a dialog or popup window is shown or dismissed. */
public interface HookListener {

	void onWindowShown(Object window);

	void onWindowDismissed(Object window);
}
