package app.jalmetra

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import app.jalmetra.data.EulaInfo
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Marks [eulas] as accepted by adding their [EulaInfo.acceptanceKey] values to the
 * stored accepted-EULA set ([PrefManager.ACCEPTED_STEAM_EULAS]).
 * An unreadable stored set is treated as empty.
 */
internal suspend fun markSteamEulasAccepted(eulas: List<EulaInfo>): Preferences {
    // Decoding, merging and writing happen in one edit block, so concurrent acceptances cannot
    // overwrite each other's keys.
    return PrefManager.dataStore.edit { prefs ->
        val currentJson = prefs[PrefManager.ACCEPTED_STEAM_EULAS] ?: "[]"
        val currentSet: Set<String> = try {
            Json.decodeFromString(currentJson)
        } catch (e: Exception) {
            emptySet()
        }

        // Set union drops duplicate keys. An empty eulas list rewrites the current set unchanged.
        val updatedSet = currentSet + eulas.map { it.acceptanceKey }
        prefs[PrefManager.ACCEPTED_STEAM_EULAS] = Json.encodeToString(updatedSet)
    }
}
