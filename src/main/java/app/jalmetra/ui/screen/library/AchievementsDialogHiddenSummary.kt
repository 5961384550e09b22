/*
 * Item content that shows the summary for locked hidden achievements. It passes their count, which
 * is 0 for an empty list, and a reveal action that sets the reveal confirmation flag to true.
 */
package app.jalmetra.ui.screen.library

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import app.jalmetra.ui.data.Achievement

internal class AchievementsDialogHiddenSummary(
    private val `$hiddenLocked`: List<Achievement>,
    private val `$showRevealConfirmDelegate`: MutableState<Boolean>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(item: LazyItemScope) {
        `HiddenAchievementsSummary`(
            count = `$hiddenLocked`.size,
            onReveal = remember {
                fun() {
                    `setShowRevealConfirm`(`$showRevealConfirmDelegate`, true)
                }
            },
        )
    }
}
