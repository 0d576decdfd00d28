/*
 * Reads one string preference and leaves it in a shared AtomicReference, so that another thread
 * can pick it up after run returns.
 */
package com.apptimize;

import android.content.Context;
import android.os.StrictMode;

import java.util.concurrent.atomic.AtomicReference;

class GetStringTask extends Callback {

	final AtomicReference<String> value;
	final String key;
	final LocalStore store;
	final Context appContext;
	final String defValue;

	GetStringTask(final LocalStore store, final AtomicReference<String> value, final Context appContext, final String key, final String defValue) {
		this.store = store;
		this.value = value;
		this.appContext = appContext;
		this.key = key;
		this.defValue = defValue;
	}

	@Override
	public void run() {
		// allowThreadDiskReads relaxes StrictMode for this thread and returns the old policy; the
		// finally block restores it even if the read throws.
		final StrictMode.ThreadPolicy policy = StrictMode.allowThreadDiskReads();
		try {
			// getString gives defValue when the key is absent.
			value.set(LocalStore.getPreferences(store, appContext).getString(key, defValue));
		} finally {
			StrictMode.setThreadPolicy(policy);
		}
	}
}
