package com.apptimize;

import android.app.Activity;

/** The per-activity lifecycle calls that an ApplicationRegistry hands on. */
interface LifecycleListener {

	void onCreate(Activity activity);

	void onStart(Activity activity);

	void onRestart(Activity activity);

	void onResume(Activity activity);

	void onPause(Activity activity);

	void onSaveInstanceState(Activity activity);

	void onDestroy(Activity activity);
}
