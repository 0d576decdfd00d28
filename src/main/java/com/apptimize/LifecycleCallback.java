/*
 * Both foreground callbacks build a fresh SessionController over the same dispatcher and run an
 * EnableTask on the calling thread, so a first start and a restart are treated alike. The
 * background callback calls setEnabled(false) directly.
 */
package com.apptimize;

import android.app.Activity;

/**
 * Ties the protocol to the app's lifecycle: the app coming to the foreground opens the connection
 * (EnableTask), the app having gone to the background (after the tracker's delay) closes it.
 */
class LifecycleCallback implements ForegroundListener {

	final MessageDispatcher dispatcher;

	LifecycleCallback(MessageDispatcher dispatcher) {
		this.dispatcher = dispatcher;
	}

	@Override
	public void onStarted(Activity activity) {
		new EnableTask(new SessionController(dispatcher)).run();
	}

	@Override
	public void onRestarted(Activity activity) {
		new EnableTask(new SessionController(dispatcher)).run();
	}

	@Override
	public void onBackground() {
		dispatcher.setEnabled(false);
	}
}
