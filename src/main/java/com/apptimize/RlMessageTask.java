/*
 * Callback that hands its held Message to EventBus.processMessage for the bus it was built with.
 */
package com.apptimize;

import android.os.Message;

class RlMessageTask extends Callback {

	final Message msg;
	final EventBus bus;

	RlMessageTask(final EventBus bus, final Message msg) {
		this.bus = bus;
		this.msg = msg;
	}

	@Override
	public void run() {
		EventBus.processMessage(bus, msg);
	}

}
