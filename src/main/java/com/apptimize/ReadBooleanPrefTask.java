/*
 * Callback that reads one boolean preference from the store, using defValue when the key is
 * absent. It hands the boxed result back through an AtomicReference so the thread that scheduled
 * it can read it.
 */
package com.apptimize;

import android.content.Context;
import android.os.StrictMode;

import java.util.concurrent.atomic.AtomicReference;

class ReadBooleanPrefTask extends Callback {

	final AtomicReference value;
	final String key;
	final LocalStore store;
	final Context appContext;
	final boolean defValue;

	ReadBooleanPrefTask(final LocalStore store, final AtomicReference value, final Context appContext, final String key, final boolean defValue) {
		this.store = store;
		this.value = value;
		this.appContext = appContext;
		this.key = key;
		this.defValue = defValue;
	}

	@Override
	public void run() {
		// StrictMode disk reads are permitted only for this lookup. The finally block restores the
		// earlier thread policy even if the read throws.
		final StrictMode.ThreadPolicy policy = StrictMode.allowThreadDiskReads();
		try {
			value.set(LocalStore.getPreferences(store, appContext).getBoolean(key, defValue));
		} finally {
			StrictMode.setThreadPolicy(policy);
		}
	}

}
