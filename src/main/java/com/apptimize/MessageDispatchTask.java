/*
 * Callback that routes an Android Message to the handler's owner by its what code. The codes cover
 * updates, message handling, flushing pending work, closing or flushing the writer, and disabling
 * Apptimize.
 */
package com.apptimize;

import android.os.Message;

class MessageDispatchTask extends Callback {

	final EventHandler handler;
	final Message msg;

	MessageDispatchTask(final EventHandler handler, final Message msg) {
		this.handler = handler;
		this.msg = msg;
	}

	@Override
	public void run() {
		final boolean debugMode = Reporter.debugMode;
		// Cases only fall through to the next one while debugMode is set.
		switch (msg.what) {

			case 1:
				handler.owner.handleUpdate(msg);
				if (!debugMode) {
					return;
				}

			case 2:
				handler.owner.handleMessage(msg);
				if (!debugMode) {
					return;
				}

			case 4:
				handler.owner.flushPending();
				if (!debugMode) {
					return;
				}

			// Case 3 does nothing when there is no writer. A nonzero arg1 closes the writer, and
			// zero flushes it.
			case 3:
				if (handler.owner.writer == null) {
					return;
				}
				if (msg.arg1 != 0) {
					handler.owner.writer.close();
					if (!debugMode) {
						return;
					}

				}
				handler.owner.writer.flush();
				if (!debugMode) {
					return;
				}

			// The owner is marked disabled before Apptimize.disable is called.
			case 5:
				handler.owner.disabled = true;
				Apptimize.disable();
				if (!debugMode) {
					return;
				}

			// Message codes matching no case go to EventHandler.handleUnknown.
			default:
				EventHandler.handleUnknown(handler, msg);
		}
	}

}
