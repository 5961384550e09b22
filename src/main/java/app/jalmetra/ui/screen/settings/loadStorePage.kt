/*
 * Fetches a store page after trimming surrounding whitespace from the query.
 */
package app.jalmetra.ui.screen.settings

import app.jalmetra.theme.sound.SoundPackManager

internal suspend fun loadStorePage(store: SoundStoreState, nextPage: Int) = SoundPackManager.storeList(store.query.trim(), nextPage)
