/*
 * Adapts the platform's activity lifecycle callbacks to the library's LifecycleListener. Each
 * register call installs a new callbacks object on the Application, so every activity's created,
 * started, resumed, paused, save-state and destroyed events are forwarded. Registering the same
 * listener twice delivers each event twice. Stopped events are received but forwarded nowhere.
 */
package com.apptimize;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Registers lifecycle listeners with the Application, so that the lifecycle of every activity of the
 * app reaches them. Android reports a restart as a start, so onRestart is not called from here.
 */
public class ApplicationRegistry {

	private final Application application;

	public ApplicationRegistry(Application application) {
		this.application = application;
	}

	void register(final LifecycleListener listener) {
		// The Application keeps this callbacks object for as long as it lives, and there is no
		// unregister path here.
		application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			@Override
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
				listener.onCreate(activity);
			}

			@Override
			public void onActivityStarted(Activity activity) {
				listener.onStart(activity);
			}

			@Override
			public void onActivityResumed(Activity activity) {
				listener.onResume(activity);
			}

			@Override
			public void onActivityPaused(Activity activity) {
				listener.onPause(activity);
			}

			@Override
			public void onActivityStopped(Activity activity) {
			}

			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
				listener.onSaveInstanceState(activity);
			}

			@Override
			public void onActivityDestroyed(Activity activity) {
				listener.onDestroy(activity);
			}
		});
	}
}
