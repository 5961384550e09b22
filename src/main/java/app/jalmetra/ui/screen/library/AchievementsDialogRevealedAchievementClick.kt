/*
 * Click handler for a revealed achievement row. When invoked, it passes its captured state holder
 * and achievement to `detailAchievementDelegate$delegate`.
 */
package app.jalmetra.ui.screen.library

import androidx.compose.runtime.MutableState
import app.jalmetra.ui.data.Achievement

internal class AchievementsDialogRevealedAchievementClick(
    private val `$achievement`: Achievement,
    private val `$detailAchievementDelegate`: MutableState<Achievement?>,
) : Function0<Unit> {
    override fun invoke() {
        `detailAchievementDelegate$delegate`(`$detailAchievementDelegate`, `$achievement`)
    }
}
