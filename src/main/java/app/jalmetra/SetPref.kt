package app.jalmetra

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit

/**
 * Writes [key] / [value] to DataStore using [MutablePreferences.set] inside [DataStore.edit]'s suspend block.
 */
internal suspend fun <T> setPref(key: Preferences.Key<T>, value: T) {
    // Any existing value under key is replaced, and the change is saved when edit completes.
    PrefManager.dataStore.edit { prefs: MutablePreferences ->
        prefs[key] = value
    }
}
