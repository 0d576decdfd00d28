/*
 * Runs one migration against the library's preferences and writes the result synchronously.
 */
package com.apptimize;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.StrictMode;

/** Applies one edit to the library's preferences and commits it before the storage lock is let go. */
class EditTask extends Callback {

	final LocalStore store;
	final Context appContext;
	final PreferenceMigration migration;

	EditTask(LocalStore store, Context appContext, PreferenceMigration migration) {
		this.store = store;
		this.appContext = appContext;
		this.migration = migration;
	}

	@Override
	public void run() {
		// Disk writes are allowed on this thread for the edit. The previous policy is restored in
		// finally, even if migrate throws.
		final StrictMode.ThreadPolicy policy = StrictMode.allowThreadDiskWrites();
		try {
			SharedPreferences prefs = LocalStore.getPreferences(store, appContext);
			SharedPreferences.Editor editor = prefs.edit();
			migration.migrate(prefs, editor);
			// commit writes synchronously, so the change is on disk when run returns.
			editor.commit();
		} finally {
			StrictMode.setThreadPolicy(policy);
		}
	}
}
