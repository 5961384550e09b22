/*
 * Looks up content type by index: it fetches the achievement at p1 from `$items` and returns what
 * `$contentType` maps it to.
 */
package app.jalmetra.ui.screen.library

import app.jalmetra.ui.data.Achievement

internal class AchievementsDialogItemsContentType(
    private val `$contentType`: Function1<Any?, Any?>,
    private val `$items`: List<Achievement>,
) : Function1<Int, Any?> {
    override fun invoke(p1: Int): Any? {
        return `$contentType`(`$items`[p1])
    }
}
