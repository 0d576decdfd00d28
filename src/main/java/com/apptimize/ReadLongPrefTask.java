/*
 * Callback that reads one long preference from the store, using defValue when the key is absent.
 * It places the boxed result in an AtomicReference for the thread that scheduled it.
 */
package com.apptimize;

import android.content.Context;
import android.os.StrictMode;

import java.util.concurrent.atomic.AtomicReference;

class ReadLongPrefTask extends Callback {

	final AtomicReference value;
	final String key;
	final LocalStore store;
	final long defValue;
	final Context appContext;

	ReadLongPrefTask(final LocalStore store, final AtomicReference value, final Context appContext, final String key, final long defValue) {
		this.store = store;
		this.value = value;
		this.appContext = appContext;
		this.key = key;
		this.defValue = defValue;
	}

	@Override
	public void run() {
		// The thread policy is relaxed for disk reads just around this lookup, and the finally
		// block puts the previous policy back even on failure.
		final StrictMode.ThreadPolicy policy = StrictMode.allowThreadDiskReads();
		try {
			value.set(LocalStore.getPreferences(store, appContext).getLong(key, defValue));
		} finally {
			StrictMode.setThreadPolicy(policy);
		}
	}

}
