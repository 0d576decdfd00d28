/*
 * A HandlerThread named with ServiceMessageBroker.logTag and made only through create, which
 * starts it before returning.
 */
package com.apptimize;

import android.os.HandlerThread;

/** The looper thread on which the service's broker handles the messages of client processes. */
class IpcSessionFactory extends HandlerThread {

	private IpcSessionFactory() {
		super(ServiceMessageBroker.logTag);
	}

	/** Starts a new looper thread; its getLooper() waits until the looper runs. */
	static IpcSessionFactory create() {
		IpcSessionFactory session = new IpcSessionFactory();
		// Because the thread is started here, callers may ask for its looper at once.
		session.start();
		return session;
	}
}
