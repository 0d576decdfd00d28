/*
 * Forwards each of the three callbacks to the wrapped listener inside a try, so a RuntimeException
 * it throws is reported and not passed back to the caller. An Error still propagates.
 */
package com.apptimize;

import android.app.Activity;

/**
 * Hands the tracker's foreground and background changes to one listener; an exception that the
 * listener throws is logged through the process's config cache and does not reach the other listeners.
 */
class ListenerWrapper implements ForegroundListener {

	private static final String TAG = ListenerWrapper.class.getSimpleName();
	private final ConfigCache config;
	final ForegroundListener listener;

	ListenerWrapper(ConfigCache config, ForegroundListener listener) {
		this.config = config;
		this.listener = listener;
	}

	@Override
	public void onStarted(Activity activity) {
		try {
			listener.onStarted(activity);
		} catch (RuntimeException e) {
			report(e);
		}
	}

	@Override
	public void onRestarted(Activity activity) {
		try {
			listener.onRestarted(activity);
		} catch (RuntimeException e) {
			report(e);
		}
	}

	@Override
	public void onBackground() {
		try {
			listener.onBackground();
		} catch (RuntimeException e) {
			report(e);
		}
	}

	private void report(RuntimeException e) {
		// The trace goes first to the config cache's log at ERROR. When there is no cache, or its
		// log returns false, Logger.error logs it with the listener's class name as the message.
		if (config == null || !config.log(ApptimizeOptions.LogLevel.ERROR, TAG, Logger.stackTraceString(e))) {
			Logger.error(TAG, listener.getClass().getName(), e);
		}
	}
}
