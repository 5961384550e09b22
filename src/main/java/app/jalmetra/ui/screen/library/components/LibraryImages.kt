package app.jalmetra.ui.screen.library.components

import android.content.Context

import app.jalmetra.data.GameSource
import app.jalmetra.data.LibraryItem
import app.jalmetra.ui.enums.PaneType

import java.util.concurrent.ConcurrentHashMap

/** An image to show, and the one to try when [primary] fails to load ("" when there is none). */
data class GridImageUrls(val fallback: String, val primary: String)

/**
 * A game's artwork as its store's table gives it: a portrait [cover], a wide [hero] and a
 * [header] banner ("" when the store has none).
 */
data class LibraryArtwork(val cover: String, val hero: String, val header: String)

/** The artwork of the games the library lists, by app id; the library fills it as it reads the tables. */
internal val libraryArtwork = ConcurrentHashMap<String, LibraryArtwork>()

private const val STEAM_CDN = "https://cdn.cloudflare.steamstatic.com/steam/apps"

private fun artworkOf(item: LibraryItem): LibraryArtwork? {
    libraryArtwork[item.appId]?.let { return it }
    if (item.gameSource != GameSource.STEAM || item.gameId == 0) return null
    // Steam's library artwork stands at fixed places on its CDN.
    val base = "$STEAM_CDN/${item.gameId}"
    return LibraryArtwork("$base/library_600x900.jpg", "$base/library_hero.jpg", "$base/header.jpg")
}

/**
 * The image of [item]'s tile in [paneType]: the portrait cover for capsules, the wide hero for
 * hero tiles, each falling back to the header banner.
 */
fun getGridImageUrl(context: Context, item: LibraryItem, paneType: PaneType): GridImageUrls {
    val art = artworkOf(item) ?: return GridImageUrls("", "")
    val primary = if (paneType == PaneType.GRID_HERO) art.hero.ifEmpty { art.cover } else art.cover.ifEmpty { art.hero }
    return GridImageUrls(fallback = art.header, primary = primary.ifEmpty { art.header })
}

/** The full-size background of [item]: its hero art, falling back to its cover. */
fun getBackdropImageUrl(context: Context, item: LibraryItem): GridImageUrls {
    val art = artworkOf(item) ?: return GridImageUrls("", "")
    return GridImageUrls(fallback = art.cover.ifEmpty { art.header }, primary = art.hero.ifEmpty { art.header })
}
