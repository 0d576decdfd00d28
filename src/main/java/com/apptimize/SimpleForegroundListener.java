/*
 * Maps onStarted and onRestarted to onActivity, and onBackground to stop, so an implementer
 * handles both kinds of start in one method.
 */
package com.apptimize;

import android.app.Activity;

/** A lifecycle listener that only cares whether the app is in the foreground (onActivity) or not (stop). */
interface SimpleForegroundListener extends ForegroundListener {

	void onActivity(Activity activity);

	void stop();

	@Override
	default void onStarted(Activity activity) {
		onActivity(activity);
	}

	@Override
	default void onRestarted(Activity activity) {
		onActivity(activity);
	}

	@Override
	default void onBackground() {
		stop();
	}
}
