package app.jalmetra

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Stores or clears encrypted JalmeTra tokens. When [encryptedAccess] is null the stored
 * encrypted access token is removed; the refresh token is always written.
 */
internal fun saveJalmeTraTokensEdit(
    prefs: MutablePreferences,
    encryptedAccess: ByteArray?,
    encryptedRefresh: ByteArray,
) {
    // Changes go only into the caller's prefs and are saved when the enclosing edit block
    // completes.
    if (encryptedAccess == null) {
        prefs.remove(PrefManager.JALMETRA_ACCESS_TOKEN_ENC)
    } else {
        prefs[PrefManager.JALMETRA_ACCESS_TOKEN_ENC] = encryptedAccess
    }
    // Written on both branches, so a null access token still leaves a refresh token stored.
    prefs[PrefManager.JALMETRA_REFRESH_TOKEN_ENC] = encryptedRefresh
}
