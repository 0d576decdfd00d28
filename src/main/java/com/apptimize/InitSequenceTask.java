package com.apptimize;

class InitSequenceTask extends Callback {

	final AttributeStore2 attributes;

	InitSequenceTask(final AttributeStore2 attributes) {
		this.attributes = attributes;
	}

	@Override
	public void run() {
		int counter = AttributeStore2.counter;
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
		if (Callback.pending != 0) {
			counter++;
			AttributeStore2.counter = counter;
		}
	}

}
