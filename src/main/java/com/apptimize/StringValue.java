/*
 * A PreferenceMigration that ignores the old preferences and writes its one string into the editor
 * under a fixed key.
 */
package com.apptimize;

import android.content.SharedPreferences;

/** The edit that stores the app's stored value (AppUtils.getStoredValue reads it back). */
class StringValue implements PreferenceMigration {
	final String value;

	StringValue(String value) {
		this.value = value;
	}

	@Override
	public void migrate(SharedPreferences oldPrefs, SharedPreferences.Editor editor) {
		editor.putString(AppUtils.s(18), value);
	}
}
