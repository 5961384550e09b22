package app.jalmetra

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Writes or clears encrypted [PrefManager.PENDING_CHECKOUTS_ENC] using a concrete [MutablePreferences]
 * handle. An empty [value] removes the entry.
 */
internal fun savePendingCheckoutsEdit(prefs: MutablePreferences, value: String) {
    // An empty value is never encrypted. A missing key stands for no pending checkouts.
    if (value.isEmpty()) {
        prefs.remove(PrefManager.PENDING_CHECKOUTS_ENC)
    } else {
        // Stored bytes are UTF-8 before encryption, so readers must decode as UTF-8 after
        // decrypting.
        prefs[PrefManager.PENDING_CHECKOUTS_ENC] = Crypto.encrypt(value.toByteArray(Charsets.UTF_8))
    }
}
