package app.jalmetra

import androidx.datastore.preferences.core.edit
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Updates the per-app preferred family lender map (upsert when [lenderSteamId] is non-null and non-zero;
 * otherwise the entry for [appId] is cleared). The stored JSON is removed once the map is empty.
 */
internal suspend fun setPreferredFamilyLender(lenderSteamId: Long?, appId: Int) {
    PrefManager.dataStore.edit { prefs ->
        val map = PrefManager.decodePreferredFamilyLenders(prefs[PrefManager.PREFERRED_FAMILY_LENDERS_JSON] ?: "{}")
            .toMutableMap()
        // Zero is treated like null, so it clears the entry instead of storing it.
        if (lenderSteamId != null && lenderSteamId != 0L) {
            map[appId] = lenderSteamId
        } else {
            map.remove(appId)
        }
        // Removing the key instead of writing "{}" is equivalent on read, since a missing key
        // decodes as "{}".
        if (map.isEmpty()) {
            prefs.remove(PrefManager.PREFERRED_FAMILY_LENDERS_JSON)
        } else {
            // JSON object keys must be strings, so {440 to 123L} is stored as {"440":123}.
            prefs[PrefManager.PREFERRED_FAMILY_LENDERS_JSON] = Json.encodeToString(
                map.mapKeys { it.key.toString() },
            )
        }
    }
}
