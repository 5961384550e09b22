/*
 * Maps a list index to its theme's key through the given key function.
 */
package app.jalmetra.ui.screen.settings

import app.jalmetra.theme.CommunityTheme

internal class KeyedItemAt(
    private val key: (CommunityTheme) -> Any,
    private val items: List<CommunityTheme>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
