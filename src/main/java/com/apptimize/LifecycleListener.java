/*
 * Every method has an empty default body, so an implementer overrides only the callbacks it needs
 * and the rest do nothing. Each call gets the activity concerned.
 */
package com.apptimize;

import android.app.Activity;

/** The per-activity lifecycle calls that an ApplicationRegistry hands on; a listener takes those it needs. */
interface LifecycleListener {

	default void onCreate(Activity activity) {
	}

	default void onStart(Activity activity) {
	}

	default void onRestart(Activity activity) {
	}

	default void onResume(Activity activity) {
	}

	default void onPause(Activity activity) {
	}

	default void onSaveInstanceState(Activity activity) {
	}

	default void onDestroy(Activity activity) {
	}
}
