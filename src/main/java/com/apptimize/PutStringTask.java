/*
 * Writes its fixed key and string into the given editor without reading the old preferences. The
 * task itself does not apply or commit the editor.
 */
package com.apptimize;

import android.content.SharedPreferences;

/** The edit that stores one string. */
class PutStringTask implements PreferenceMigration {
	final LocalStore store;
	final String key;
	final String value;

	PutStringTask(LocalStore store, String key, String value) {
		this.store = store;
		this.key = key;
		this.value = value;
	}

	@Override
	public void migrate(SharedPreferences oldPrefs, SharedPreferences.Editor editor) {
		editor.putString(key, value);
	}
}
