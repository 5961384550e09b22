/*
 * Row content for an achievements list. Each index reads its achievement from `$items` and renders
 * it with a click handler made from that achievement and the detail state holder.
 */
package app.jalmetra.ui.screen.library

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import app.jalmetra.ui.data.Achievement

internal class AchievementsDialogItemsContent(
    private val `$items`: List<Achievement>,
    private val `$detailAchievementDelegate`: MutableState<Achievement?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(item: LazyItemScope, index: Int) {
        val achievement: Achievement = `$items`[index]
        `AchievementRow`(
            achievement = achievement,
            onClick = remember(achievement) {
                AchievementsDialogAchievementClick(
                    `$achievement` = achievement,
                    `$detailAchievementDelegate` = `$detailAchievementDelegate`,
                )
            },
        )
    }
}
