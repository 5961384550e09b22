/*
 * Holds every input of one library app screen composable body and hands them all to
 * libraryAppScreenLambda19 each time it is invoked. The inputs are game display info, install and
 * download state, five click callbacks, achievements, workshop items, immersive and compatibility
 * state, and two int states. Nothing is computed here, so the body receives the values captured at
 * construction.
 */
package app.jalmetra.ui.screen.library

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import app.jalmetra.data.DownloadInfo
import app.jalmetra.ui.data.Achievement
import app.jalmetra.ui.data.DownloadDisplayDetails
import app.jalmetra.ui.data.GameDisplayInfo

// Forwards the captured arguments, the composer and the passed flags to the composable body.
internal class LibraryAppScreenLambda19(
    private val modifier: Modifier,
    private val info: GameDisplayInfo,
    private val isInstalled: Boolean,
    private val downloadDetails: DownloadDisplayDetails,
    private val downloadInfo: DownloadInfo?,
    private val onInstallClick: () -> Unit,
    private val onPauseResumeClick: () -> Unit,
    private val onDeleteDownloadClick: () -> Unit,
    private val onStorageClick: () -> Unit,
    private val onBrowseAchievementsClick: () -> Unit,
    private val achievements: List<Achievement>,
    private val workshopItems: List<*>,
    private val workshopLoading: Boolean,
    private val immersiveState: ImmersiveModeUiState,
    private val compatibilityState: CommunityCompatibilityUiState,
    private val previousState: Int,
    private val targetState: Int,
    private val `$$changed`: Int,
) : Function2<Composer?, Int, Unit> {
    override fun invoke(p1: Composer?, p2: Int) {
        // Arguments follow the body's parameter order. Several share a type, such as the five
        // click callbacks, or previousState, targetState and `$$changed`. Swapping two of them
        // would still compile but mix up the values.
        libraryAppScreenLambda19(
            modifier,
            info,
            isInstalled,
            downloadDetails,
            downloadInfo,
            onInstallClick,
            onPauseResumeClick,
            onDeleteDownloadClick,
            onStorageClick,
            onBrowseAchievementsClick,
            achievements,
            workshopItems,
            workshopLoading,
            immersiveState,
            compatibilityState,
            previousState,
            targetState,
            `$$changed`,
            p1,
            p2,
        )
    }
}
