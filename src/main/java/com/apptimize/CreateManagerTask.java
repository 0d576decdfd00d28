/*
 * Callback that builds an ApptimizeManager from the application context and another context's
 * class loader, then stores it in a shared AtomicReference for the caller to read.
 */
package com.apptimize;

import android.app.Application;
import android.content.Context;

import java.util.concurrent.atomic.AtomicReference;

final class CreateManagerTask extends Callback {

	final AtomicReference managerReference;
	final Context context;
	final Context appContext;

	CreateManagerTask(final Context appContext, final Context context, final AtomicReference managerReference) {
		this.appContext = appContext;
		this.context = context;
		this.managerReference = managerReference;
	}

	@Override
	public void run() {
		// appContext must be an Application, or the cast throws ClassCastException and the
		// reference is never set.
		managerReference.set(new ApptimizeManager((Application)appContext, context.getClassLoader()));
	}

}
