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
		if (!env.getReporter().isEnabled()) {
			return;
		}
		if (tracker.reporter != null) {
			tracker.reporter.refresh();
		}
	}

}
