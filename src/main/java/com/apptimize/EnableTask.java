/*
 * Callback that sets the controller's dispatcher to enabled on whichever thread runs it.
 */
package com.apptimize;

class EnableTask extends Callback {

	final SessionController controller;

	EnableTask(final SessionController controller) {
		this.controller = controller;
	}

	@Override
	public void run() {
		controller.dispatcher.setEnabled(true);
	}

}
