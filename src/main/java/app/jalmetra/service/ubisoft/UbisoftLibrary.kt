package app.jalmetra.service.ubisoft

/** Converts raw entitlements into titles we actually expose in JalmeTra. */
internal object UbisoftLibrary {
    /**
     * Keeps installable PC titles and ignores third-party system entitlements. [assetUrl] resolves
     * the relative image names from UPLAY configuration to URLs.
     */
    fun storeGames(owned: List<UbisoftOwnedGame>, assetUrl: (String) -> String): List<UbisoftStoreGame> =
        owned.asSequence()
            .filter { it.owned && !it.suspended && it.productType == 0 && it.state != 4 && it.latestManifest.isNotBlank() }
            .mapNotNull { game ->
                val configuration = UbisoftProductConfig.parse(game.configuration)
                // Only titles whose configuration names a third-party platform are dropped. A
                // configuration that fails to parse still yields a title, with a fallback name and
                // empty image URLs.
                if (configuration?.thirdPartyPlatform != null) return@mapNotNull null
                // .ico icons give an empty iconUrl. When several entitlements share a productId,
                // only the first one left after filtering is kept. Titles are then sorted
                // case-insensitively.
                UbisoftStoreGame(
                    productId = game.productId,
                    uplayId = game.uplayId,
                    title = configuration?.name ?: "Ubisoft ${game.productId}",
                    coverUrl = configuration?.thumbImage?.let(assetUrl).orEmpty(),
                    iconUrl = configuration?.iconImage?.takeUnless { it.endsWith(".ico", ignoreCase = true) }?.let(assetUrl).orEmpty(),
                    heroUrl = configuration?.backgroundImage?.let(assetUrl).orEmpty(),
                    latestManifest = game.latestManifest.trim(),
                    configuration = game.configuration,
                    logoUrl = configuration?.logoImage?.let(assetUrl).orEmpty(),
                    appId = game.appId,
                )
            }
            .distinctBy { it.productId }
            .sortedBy { it.title.lowercase() }
            .toList()

    /** All owned, non-suspended productIds (space + uplay). */
    fun ownedIds(owned: List<UbisoftOwnedGame>): Set<Long> = owned
        .filter { it.owned && !it.suspended }
        .flatMap { listOf(it.productId, it.uplayId) }
        .toSet()
}
