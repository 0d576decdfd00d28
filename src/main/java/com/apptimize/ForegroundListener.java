/*
 * Callbacks for coming to the foreground, split into first start and restart, and for going to the
 * background.
 */
package com.apptimize;

import android.app.Activity;

/** Hears the app come to the foreground (first start or restart) and go to the background. */
public interface ForegroundListener {

	void onStarted(Activity activity);

	void onRestarted(Activity activity);

	void onBackground();
}
