package com.apptimize;

import android.content.SharedPreferences;

public interface PreferenceMigration {
	void migrate(SharedPreferences old_preferences, SharedPreferences.Editor new_preferences);
}
