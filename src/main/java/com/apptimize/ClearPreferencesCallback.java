/*
 * Preference migration that removes every entry through the editor; the old preferences passed in
 * are not consulted.
 */
package com.apptimize;

import android.content.SharedPreferences;

class ClearPreferencesCallback implements PreferenceMigration {
    final LocalStore localStore;
    ClearPreferencesCallback(LocalStore store) {
        localStore = store;
    }
    @Override
    public void migrate(SharedPreferences oldPrefs, SharedPreferences.Editor editor) {
        editor.clear();
    }
}
