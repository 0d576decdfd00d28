/*
 * Writes its fixed key and long into the given editor without reading the old preferences. The
 * task itself does not apply or commit the editor.
 */
package com.apptimize;

import android.content.SharedPreferences;

/** The edit that stores one long. */
class PutLongTask implements PreferenceMigration {
	final LocalStore store;
	final String key;
	final long value;

	PutLongTask(LocalStore store, String key, long value) {
		this.store = store;
		this.key = key;
		this.value = value;
	}

	@Override
	public void migrate(SharedPreferences oldPrefs, SharedPreferences.Editor editor) {
		editor.putLong(key, value);
	}
}
