/*
 * Callback that clears the given ConfigManager on whichever thread runs it.
 */
package com.apptimize;

class ClearTask extends Callback {

	final ConfigManager manager;

	ClearTask(final ConfigManager manager) {
		this.manager = manager;
	}

	@Override
	public void run() {
		manager.clear();
	}

}
