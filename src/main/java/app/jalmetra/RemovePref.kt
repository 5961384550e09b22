/*
 * Deletes one typed key from the shared preferences DataStore in a single suspending edit.
 */
package app.jalmetra

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit

/**
 * Removes [key] from the preferences DataStore.
 */
internal suspend fun <T> removePref(key: Preferences.Key<T>) {
    // Removing a key that is not stored changes no entries.
    PrefManager.dataStore.edit { prefs: MutablePreferences ->
        prefs.remove(key)
    }
}
