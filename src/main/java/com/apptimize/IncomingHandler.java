/*
 * Wraps each incoming Message in a WorkerMessageTask and hands it to Dispatcher.run under the
 * broker's log tag. When the broker does not know a what, handleUnknown falls back to Handler's
 * own handleMessage.
 */
package com.apptimize;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * The service Messenger's handler: each Message a client process sends is routed by its what
 * (WorkerMessageTask) to the broker that owns this handler.
 */
class IncomingHandler extends Handler {

	final ServiceMessageBroker owner;

	IncomingHandler(ServiceMessageBroker owner, Looper looper) {
		// Messages are handled on the given looper's thread.
		super(looper);
		this.owner = owner;
	}

	@Override
	public void handleMessage(Message msg) {
		Dispatcher.run(ServiceMessageBroker.logTag, new WorkerMessageTask(this, msg));
	}

	/** A what the broker does not know gets the default Handler behaviour. */
	static void handleUnknown(IncomingHandler handler, Message msg) {
		handler.superHandleMessage(msg);
	}

	/**
	 * A static method cannot call super directly, so this private method makes that call for
	 * handleUnknown.
	 */
	private void superHandleMessage(Message msg) {
		super.handleMessage(msg);
	}
}
