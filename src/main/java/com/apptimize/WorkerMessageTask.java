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
				handler.owner.handleAsync(msg);
				if (!debugMode) {
					return;
				}

			case 2:
				handler.owner.handleEvent(msg);
				if (!debugMode) {
					return;
				}

			case 3:
				handler.owner.handleRetry(msg);
				if (!debugMode) {
					return;
				}

			case 4:
				handler.owner.handleStop(msg);
				if (!debugMode) {
					return;
				}

			case 5:
				handler.owner.handleSync(msg);
				if (!debugMode) {
					return;
				}

			case 6:
				handler.owner.handleDone();
				if (!debugMode) {
					return;
				}

			default:
				IncomingHandler.handleUnknown(handler, msg);
		}
	}

}
