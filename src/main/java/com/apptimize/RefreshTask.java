/*
 * Callback that asks the tracker's evaluator to refresh. It does nothing when the core is disabled
 * or no evaluator is set.
 */
package com.apptimize;

class RefreshTask extends Callback {

	final EnvironmentTracker tracker;
	final LifecycleHost env;

	RefreshTask(final EnvironmentTracker tracker, final LifecycleHost env) {
		this.tracker = tracker;
		this.env = env;
	}

	@Override
	public void run() {
		if (!env.getCore().isEnabled()) {
			return;
		}
		if (tracker.evaluator != null) {
			tracker.evaluator.refresh();
		}
	}

}
