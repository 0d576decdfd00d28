/*
 * Hands binding clients the Messenger of this process's core, or null.
 */
package com.apptimize;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Messenger;

/**
 * The library's service. Its process is the service process, whose core runs the broker that
 * the other processes of the app bind to: binding hands out the broker's Messenger.
 */
public class ApptimizeService extends Service {

	/** The core of this process, set when it is initialized. */
	static volatile SdkCore core;

	@Override
	public IBinder onBind(Intent intent) {
		SdkCore current = core;
		Messenger messenger = current == null ? null : current.getMessenger();
		// Returns null while no core is set or the core has no Messenger; the binding client then
		// gets no channel.
		return messenger == null ? null : messenger.getBinder();
	}
}
