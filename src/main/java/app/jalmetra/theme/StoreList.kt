package app.jalmetra.theme

/** One page of the theme store's listing, as [ThemeStoreClient.list] returns it. */
data class StoreList(val themes: List<StoreTheme>)
