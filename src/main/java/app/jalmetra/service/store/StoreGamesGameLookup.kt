/*
 * Fetches the stored game row for an app id, or null.
 */
package app.jalmetra.service.store

import app.jalmetra.data.StoreGame

suspend fun gameByAppId(appId: Int): StoreGame? = StoreGames.dao().getByAppId(appId)
