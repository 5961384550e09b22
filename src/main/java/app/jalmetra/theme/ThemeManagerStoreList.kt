/*
 * Fetches a page of store themes for a query through ThemeStoreClient.
 */
package app.jalmetra.theme

suspend fun storeList(query: String, page: Int): StoreList = ThemeStoreClient.list(query, page)
