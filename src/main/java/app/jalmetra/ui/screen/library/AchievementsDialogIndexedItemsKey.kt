/*
 * Key function for revealed rows: it reads the achievement at the index, then returns null for
 * every index.
 */
package app.jalmetra.ui.screen.library

import app.jalmetra.ui.data.Achievement

internal class AchievementsDialogIndexedItemsKey(
    private val `$revealed`: List<Achievement>,
) : Function1<Int, Any?> {
    override fun invoke(p1: Int): Any? {
        `$revealed`[p1]
        return null
    }
}
