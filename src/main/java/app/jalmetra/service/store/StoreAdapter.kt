package app.jalmetra.service.store

import app.jalmetra.data.GameSource

/**
 * A connector for a game store. Only what the settings screen reads of it stands here so far:
 * the source it serves and its name.
 */
interface StoreAdapter {
    /** Key in [StoreAdapters]: must differ between registered connectors. */
    val source: GameSource

    /** Display name for UI; null falls back to the enum name. */
    val displayName: String?
}
