/*
 * Single-method hook that receives the preferences and an editor for applying changes.
 */
package com.apptimize;

import android.content.SharedPreferences;

public interface PreferenceMigration {
	void migrate(SharedPreferences prefs, SharedPreferences.Editor editor);
}
