/*
 * Row content for revealed achievements. For each index it reads the achievement and builds its
 * row, with a remembered click handler made from that achievement and the detail state holder.
 */
package app.jalmetra.ui.screen.library

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import app.jalmetra.ui.data.Achievement

internal class AchievementsDialogIndexedItemsContent(
    private val `$revealed`: List<Achievement>,
    private val `$revealedFocusRequester`: FocusRequester,
    private val `$detailAchievementDelegate`: MutableState<Achievement?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(item: LazyItemScope, index: Int) {
        val achievement: Achievement = `$revealed`[index]
        `AchievementRow`(
            achievement = achievement,
            focusRequester =
                if (index == 0) `$revealedFocusRequester`
                else null,
            onClick = remember(achievement) {
                AchievementsDialogRevealedAchievementClick(
                    `$achievement` = achievement,
                    `$detailAchievementDelegate` = `$detailAchievementDelegate`,
                )
            },
        )
    }
}
