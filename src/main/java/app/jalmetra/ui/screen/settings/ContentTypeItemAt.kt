/*
 * Turns a per-theme content-type function into an index lookup over the given list.
 */
package app.jalmetra.ui.screen.settings

import app.jalmetra.theme.CommunityTheme

internal class ContentTypeItemAt(
    private val contentType: (CommunityTheme) -> Any?,
    private val items: List<CommunityTheme>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
