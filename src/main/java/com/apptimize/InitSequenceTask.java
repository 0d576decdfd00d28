/*
 * Callback that runs the attribute store's ten init steps in a fixed order, from user through
 * logging.
 */
package com.apptimize;

class InitSequenceTask extends Callback {

	final UserAttributeStore attributes;

	InitSequenceTask(final UserAttributeStore attributes) {
		this.attributes = attributes;
	}

	@Override
	public void run() {
		int counter = UserAttributeStore.counter;
		attributes.initUser();
		attributes.initDevice();
		attributes.initSession();
		attributes.initConfig();
		attributes.initEvents();
		attributes.initTimers();
		attributes.initFlags();
		attributes.initCache();
		attributes.initSettings();
		attributes.initLogging();
		// The counter is raised only when Callback.pending is nonzero. It is the value read before
		// the init calls that gets incremented and written back.
		if (Callback.pending != 0) {
			counter++;
			UserAttributeStore.counter = counter;
		}
	}

}
