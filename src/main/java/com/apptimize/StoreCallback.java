/*
 * A PreferenceMigration that reads one string preference and, when it is absent, writes a fresh
 * random UUID under the same key.
 */
package com.apptimize;

import android.content.SharedPreferences;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

/** The edit that gives the app its stored string once: a new random id, kept if one is already there. */
class StoreCallback implements PreferenceMigration {
	final AtomicReference<String> result;

	StoreCallback(AtomicReference<String> result) {
		this.result = result;
	}

	@Override
	public void migrate(SharedPreferences oldPrefs, SharedPreferences.Editor editor) {
		String value = oldPrefs.getString(AppUtils.s(2), null);
		if (value == null) {
			value = UUID.randomUUID().toString();
			editor.putString(AppUtils.s(2), value);
		}
		// Set on both paths, so the caller reads the existing or the new value once migrate has
		// run.
		result.set(value);
	}
}
