/*
 * Callback that calls the lifecycle tracker's onBackground on whichever thread runs it.
 */
package com.apptimize;

class DelegateTask extends Callback {

	final ActivityLifecycleTracker lifecycle;

	DelegateTask(final ActivityLifecycleTracker lifecycle) {
		this.lifecycle = lifecycle;
	}

	@Override
	public void run() {
		lifecycle.onBackground();
	}

}
