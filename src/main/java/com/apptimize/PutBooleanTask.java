/*
 * Writes its fixed key and boolean into the given editor without reading the old preferences. The
 * task itself does not apply or commit the editor.
 */
package com.apptimize;

import android.content.SharedPreferences;

/** The edit that stores one boolean. */
class PutBooleanTask implements PreferenceMigration {
	final LocalStore store;
	final String key;
	final boolean value;

	PutBooleanTask(LocalStore store, String key, boolean value) {
		this.store = store;
		this.key = key;
		this.value = value;
	}

	@Override
	public void migrate(SharedPreferences oldPrefs, SharedPreferences.Editor editor) {
		editor.putBoolean(key, value);
	}
}
