/*
 * Callback that routes a Message to the handler's owner by its what code. The codes cover
 * registration, broadcast, ack request, ack response, sync events and shutdown.
 */
package com.apptimize;

import android.os.Message;

class WorkerMessageTask extends Callback {

	final IncomingHandler handler;
	final Message msg;

	WorkerMessageTask(final IncomingHandler handler, final Message msg) {
		this.handler = handler;
		this.msg = msg;
	}

	@Override
	public void run() {
		final boolean debugMode = Reporter.debugMode;
		// Cases only fall through to the next one while debugMode is set.
		switch (msg.what) {

			case 1:
				handler.owner.handleRegister(msg);
				if (!debugMode) {
					return;
				}

			case 2:
				handler.owner.broadcast(msg);
				if (!debugMode) {
					return;
				}

			case 3:
				handler.owner.handleAckRequest(msg);
				if (!debugMode) {
					return;
				}

			case 4:
				handler.owner.handleAckResponse(msg);
				if (!debugMode) {
					return;
				}

			case 5:
				handler.owner.handleSyncEvent(msg);
				if (!debugMode) {
					return;
				}

			case 6:
				handler.owner.shutdown();
				if (!debugMode) {
					return;
				}

			// Message codes matching no case go to IncomingHandler.handleUnknown.
			default:
				IncomingHandler.handleUnknown(handler, msg);
		}
	}

}
